/*
 * Stand-in for the Tencent COS SDK's CosXmlService. The storage service can't be reached here, so
 * the work is done locally: objects are kept under the app's files dir in cos/<region>/<bucket>/<key>.
 * Each request runs on a worker thread, asks the credential provider first (a client exception
 * when the credentials are missing or expired), and ends in the listener's onSuccess or onFail.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.object.HeadObjectRequest;
import com.tencent.cos.xml.model.object.HeadObjectResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unlike the SDK, which sends each request to the COS endpoint, a put copies the source into a
 * sibling .part file and renames it over the key's file only at the end, so a failed or cancelled
 * put leaves any earlier object as it was. A head hashes the stored file again on each call to
 * give its ETag. Each put is entered in running before its task is queued, so cancel works even
 * before the copy starts, and it is removed when the put ends.
 */
public class CosXmlService {
    private static final int ERROR_CREDENTIALS = 1;
    private static final int ERROR_IO = 2;
    private static final int ERROR_CANCELLED = 3;

    private final Context context;
    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentialProvider;
    private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "CosXmlService");
        thread.setDaemon(true);
        return thread;
    });
    // running uploads and their cancel flags
    private final Map<CosXmlRequest, AtomicBoolean> running = new ConcurrentHashMap<>();

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentialProvider) {
        this.context = context;
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public void putObjectAsync(final PutObjectRequest request, final CosXmlResultListener listener) {
        final AtomicBoolean cancelled = new AtomicBoolean();
        running.put(request, cancelled);
        worker.execute(() -> {
            File target = objectFile(request);
            File part = new File(target.getPath() + ".part");
            try {
                checkCredentials();
                String eTag = copy(request, part, cancelled);
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                running.remove(request);
                String key = request.getCosPath().replaceFirst("^/+", "");
                // The URL says where the object would sit on COS, but the file stays local and
                // nothing is served there, unlike the SDK's result, whose URL points at the
                // uploaded object.
                listener.onSuccess(request, new PutObjectResult("\"" + eTag + "\"", config.getProtocol() + "://"
                        + request.getBucket() + ".cos." + config.getRegion() + ".myqcloud.com/" + key));
            } catch (CosXmlClientException e) {
                part.delete();
                running.remove(request);
                listener.onFail(request, e, null);
            } catch (IOException e) {
                part.delete();
                running.remove(request);
                listener.onFail(request, new CosXmlClientException(ERROR_IO, e.toString(), e), null);
            }
        });
    }

    public void headObjectAsync(final HeadObjectRequest request, final CosXmlResultListener listener) {
        worker.execute(() -> {
            try {
                checkCredentials();
                File target = objectFile(request);
                if (!target.isFile()) {
                    listener.onFail(request, null, new CosXmlServiceException(404, "NoSuchKey",
                            "no object " + request.getCosPath() + " in " + request.getBucket()));
                    return;
                }
                MessageDigest md5 = md5();
                try (InputStream in = new FileInputStream(target)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        md5.update(buffer, 0, n);
                    }
                }
                Map<String, List<String>> headers = new HashMap<>();
                headers.put("etag", Collections.singletonList("\"" + hex(md5.digest()) + "\""));
                listener.onSuccess(request, new HeadObjectResult(headers));
            } catch (CosXmlClientException e) {
                listener.onFail(request, e, null);
            } catch (IOException e) {
                listener.onFail(request, new CosXmlClientException(ERROR_IO, e.toString(), e), null);
            }
        });
    }

    /** Stops the upload if it is still running; it then ends in onFail. */
    public void cancel(CosXmlRequest request) {
        AtomicBoolean cancelled = running.get(request);
        if (cancelled != null) {
            cancelled.set(true);
        }
    }

    public void cancelAll() {
        for (AtomicBoolean cancelled : running.values()) {
            cancelled.set(true);
        }
    }

    /**
     * Only fetches and checks the credentials; the SDK also signs each request with them, which
     * never happens here since nothing is sent.
     */
    private void checkCredentials() throws CosXmlClientException {
        try {
            credentialProvider.getCredentials();
        } catch (QCloudClientException e) {
            throw new CosXmlClientException(ERROR_CREDENTIALS, e.getMessage(), e);
        }
    }

    private File objectFile(CosXmlRequest request) {
        File bucketDir = new File(new File(new File(context.getFilesDir(), "cos"), config.getRegion()), request.getBucket());
        return new File(bucketDir, request.getCosPath());
    }

    // Copies the source into part in steps of at least 16 KiB (about 1% of the file), reporting
    // progress after each, and returns the content's MD5 in hex.
    private String copy(PutObjectRequest request, File part, AtomicBoolean cancelled) throws IOException, CosXmlClientException {
        File source = new File(request.getSrcPath());
        long max = source.length();
        int step = (int) Math.min(Math.max(16 * 1024, max / 100), 4 * 1024 * 1024);
        CosXmlProgressListener progressListener = request.getProgressListener();
        MessageDigest md5 = md5();
        part.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[step];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cancelled.get()) {
                    break;
                }
                out.write(buffer, 0, n);
                md5.update(buffer, 0, n);
                done += n;
                if (progressListener != null) {
                    progressListener.onProgress(done, max);
                }
            }
        }
        if (cancelled.get()) {
            throw new CosXmlClientException(ERROR_CANCELLED, "upload cancelled", null);
        }
        return hex(md5.digest());
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
