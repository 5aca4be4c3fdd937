/*
 * Share activity whose behaviour all comes from BaseDDShareActivity, since onCreate only calls the
 * superclass.
 */
package com.pridanex.ddschool.ddshare;

import android.os.Bundle;

import com.pridanex.ddshare.BaseDDShareActivity;

public class DDShareActivity extends BaseDDShareActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
