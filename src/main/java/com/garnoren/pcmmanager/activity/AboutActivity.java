/*
 * Shows an about screen and sends diagnostic text to a remote logging endpoint. When a constant
 * flag allows it, onCreate shows a button whose click uploads the app log file through uploadFile.
 * dumpDatabaseToPlainText reads every PCMDataPoint from Realm, converts each coordinate, builds
 * comma-separated rows, writes them to a temporary file and hands the same text to uploadFile as
 * bytes. uploadFile builds an OkHttp client that uses TLS 1.2 with the platform trust store and
 * adds an HMAC Authorization header, built by generateHmacToken, to each request. It posts
 * asynchronously and updates the send button on the main thread, so it needs the layout set by
 * onCreate to be in place.
 */
package com.garnoren.pcmmanager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.garnoren.pcmmanager.R;
import com.garnoren.pcmmanager.model.PCMDataPoint;
import com.garnoren.pcmmanager.util.Constants;
import com.garnoren.pcmmanager.util.CoordConverter;
import com.garnoren.pcmmanager.util.PCMManagerApp;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;

import timber.log.Timber;

public class AboutActivity extends AppCompatActivity {

    /**
     * Sets up the toolbar with an up arrow and the version label, then shows and wires the log
     * upload button only when Constants.ENABLE_SEND_LOG_FILE is true; otherwise the button is GONE
     * and takes no layout space.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView versionTextView = findViewById(R.id.about_version);
        versionTextView.setText("1.0.3 - 35271f5*");

        final Button button = findViewById(R.id.send_errorlog_button);
        if (Constants.ENABLE_SEND_LOG_FILE) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    File finalFile = new File(PCMManagerApp.getInstance().LOGFILE_DIR + "/log.txt");
                    // Passing null bytes makes the request body read log.txt from disk when the
                    // body is written, not at click time.
                    AboutActivity.this.uploadFile(finalFile, null);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }



    /**
     * Rows get a fixed text prefix, then id, raw latitude and longitude, and the converted pair,
     * plus the external pair only when the external fix quality is above zero, so rows have five
     * or seven fields after the prefix. The upload sends the in-memory text bytes, so temp.txt is
     * only written and logged, not read back.
     */
    public void dumpDatabaseToPlainText(){
        // Make sure Realm is initialised
        Realm realm = null;
        try {
            // getDefaultInstance throws when Realm has no default configuration yet, so the catch
            // initialises Realm through the app object and retries once.
            realm = Realm.getDefaultInstance();
        } catch(Exception e) {
            PCMManagerApp.getInstance().initRealm(this);
            realm = Realm.getDefaultInstance();
        }

        RealmResults<PCMDataPoint> list = realm.where(PCMDataPoint.class).findAll();
        CoordConverter converter = new CoordConverter();

        // Create the output file
        StringBuilder output = new StringBuilder();
        output.append("2019-01-01 00:00:00.000 "+"ID,LAT,LONG,CONVLAT,CONVLONG,EXTLAT,EXTLONG\n");



        for (PCMDataPoint dataPoint : list) {

            LatLng inputLatLng = new LatLng(dataPoint.getLatitude(), dataPoint.getLongitude());
            // Every point is converted as if it were a raw GPS coordinate, whatever produced it.
            LatLng latLng = converter.coordConverterWithExplicitType(inputLatLng, CoordinateConverter.CoordType.GPS);

            try {
                // A point with external fix quality 0 or below gets no external columns, so the
                // header line can have more columns than such rows.
                if (dataPoint.getExternalFixQuality() > 0) {
                    output.append("2019-01-01 00:00:00.000 "+dataPoint.getId()+","+dataPoint.getLatitude()
                            +","+dataPoint.getLongitude()
                            +","+latLng.latitude
                            +","+latLng.longitude
                            +","+dataPoint.getExternalLatitude()
                            +","+dataPoint.getExternalLongitude()+"\n");
                }
                else {
                    output.append("2019-01-01 00:00:00.000 "+ dataPoint.getId()+","+dataPoint.getLatitude()
                            + ","+dataPoint.getLongitude()
                            +","+latLng.latitude
                            + ","+latLng.longitude+"\n");
                }
            } catch(Exception ex) { Timber.w(ex); }
        }
        // Closing here is safe because the rows have already been copied into the StringBuilder.
        realm.close();
        Timber.w("sending database dump:"+output.toString());


        File file = new File(getApplicationContext().getFilesDir().getPath(),"/"+"temp.txt");
        // Deleting first means createNewFile starts an empty file instead of reusing the old
        // contents.
        file.delete();
        getApplicationContext().getFilesDir().mkdirs();
        try {
            file.createNewFile();
            BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(file));
            for (char c: output.toString().toCharArray()) {
                // BufferedOutputStream.write(int) keeps only the low eight bits of each char, so
                // the file matches the text only for single-byte characters; the upload uses
                // getBytes instead.
                buf.write(c);
            }
            buf.flush();
            buf.close();

            Timber.w("Close file : "+file+": "+file.exists()+" : "+file.canWrite()+" : "+file.canRead());
        } catch(Exception e) { Timber.w(e); }
        Timber.w("sending database file:"+file);

        try {
            // uploadFile queues the request and returns at once, so this call ends before the
            // upload does.
            uploadFile(file, output.toString().getBytes());
        } catch(Exception e) {
            Timber.w(e);
        }
    }

    /**
     * Both timeouts are in seconds, set via TimeUnit.SECONDS below, so 600 means ten minutes.
     */
    private static final int READ_TIMEOUT = 600;
    private static final int TIMEOUT = 600;

    /**
     * Base64-decoded into the HMAC-SHA256 key bytes in generateHmacToken.
     */
    private static final String HMAC_KEY = "YOUR_HMAC_KEY";
    /**
     * Both type codes go into the signed raw data and, separated by colons, into the header.
     */
    private static final String DEVICE_TYPE = "2";
    private static final String APP_TYPE = "1";

    /**
     * Returns true once the call is queued and false only if building the client or request
     * throws, for example during TLS setup; the real outcome shows up only on the button through
     * the callbacks. A non-null bytes array is sent as the body instead of the file.
     */
    public Boolean uploadFile(final File finalFile, final byte[] bytes) {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
            builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
            // Must run before build() so the client uses this TLS setup.
            applySocketFactoryForCert(builder);

            Timber.w("uploadFile file : "+finalFile+": "+finalFile.exists()+" : "+finalFile.canWrite()+" : "+finalFile.canRead());

            // Signs every request body with an HMAC authorization header
            Interceptor interceptor = new Interceptor() {
                @Override public okhttp3.Response intercept(Chain chain) throws IOException {

                    final Buffer buffer = new Buffer();
                    // The interceptor writes the body once to hash it and OkHttp writes it again
                    // when sending, so writeTo must yield the same bytes both times.
                    chain.request().body().writeTo(buffer);
                    final byte[] contentArray = buffer.readByteArray();
                    final String bodyText = new String(contentArray, "UTF-8");
                    final Object content = chain.request().body();
                    StringBuilder hb = new StringBuilder();
                    StringBuilder hs = new StringBuilder();
                    for(byte b : contentArray) {
                        hb.append(String.format("%20x",b));
                        hs.append(b);
                        hs.append(" ");
                    }

                    String authHeader;
                    try {
                        // The number passed here goes in as appVersion and ends up as the last
                        // field of both the signed string and the header.
                        authHeader = generateHmacToken(contentArray, 3891);
                    } catch (Exception e) {
                        Timber.e(e, "Error calculating HMAC");
                        // Wrapping the failure as an IOException makes OkHttp end the call through
                        // onFailure, which restores the retry button.
                        throw new IOException();
                    }


                    // Add the authorization header to the request
                    Request originalReq = chain.request().newBuilder()
                            .addHeader(AUTHORIZATION_HEADER, authHeader)
                            .build();

                    Timber.w(AUTHORIZATION_HEADER+": "+authHeader);

                    return chain.proceed(originalReq);
                }
            };
            builder.addInterceptor(interceptor);

            final OkHttpClient client = builder.build();
            RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    // A null content type makes OkHttp send the body without a Content-Type
                    // header.
                    return null;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Timber.w("uploading database file:"+finalFile);
                    Timber.w("Send database file : "+finalFile+": "+finalFile.exists()+" : "+finalFile.canWrite()+" : "+finalFile.canRead());

                    File tempFile = new File(getApplicationContext().getFilesDir().getPath(),"/"+"temp.txt");
                    Timber.w("Send database file : "+tempFile+": "+tempFile.exists()+" : "+tempFile.canWrite()+" : "+tempFile.canRead());

                    // Without given bytes, upload the file's contents
                    sink.write(bytes != null ? bytes : readFileToBytes(finalFile));
                    sink.close();
                }
            };


            final Request request = new Request.Builder()
                    .url("https://uat-webservices.vendor.example:443/rds/logging/appdebuglog/post")
                    .post(requestBody)
                    .build();


            // Disabling before enqueue stops a second click from starting a parallel upload while
            // this one runs.
            findViewById(R.id.send_errorlog_button).setEnabled(false);
            final Button button = findViewById(R.id.send_errorlog_button);
            button.setText("Please wait ..");
            Timber.w("Send database file : "+finalFile+": "+finalFile.exists()+" : "+finalFile.canWrite()+" : "+finalFile.canRead());
            Timber.w("Send database file : "+finalFile+": "+finalFile.exists()+" : "+finalFile.canWrite()+" : "+finalFile.canRead());

            // OkHttp calls these callbacks on a background thread, so each button change is posted
            // to the main looper.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Timber.w("Fail send database dump "+e);
                    new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            button.setText("Retry error log");
                            button.setEnabled(true);
                        }
                    });

                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // Status code and message stay readable after close because only the body is
                    // released.
                    response.close();
                    if (!response.isSuccessful()) {
                        Timber.w("Fail send database dump "+response.code()+" "+response.message());
                        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                button.setText("Retry error log");
                                button.setEnabled(true);
                            }
                        });
                    } else {
                        Timber.w("Sent database dump ");
                        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                button.setText("Sent error log");
                                // On success the button stays disabled, so a log is sent once per
                                // screen unless the upload fails.
                                button.setEnabled(false);
                            }
                        });
                    }
                }
            });

        } catch(Exception e) {
            Timber.w("Exception building okhttp3 client "+e);
            return false;
        }
        return true;
    }


    /**
     * Signs a string made of nonce, Unix seconds, the Base64 MD5 of the body, the two type codes,
     * a fixed version text and appVersion, all joined with no separators. The header repeats each
     * part except the body hash, so the server can rebuild the string: "amx " + HMAC + ":" + nonce
     * + ":" + timestamp + ":2:1:1.2.2:" + appVersion.
     */
    private String generateHmacToken(byte[] content, int appVersion) throws Exception {

        String md5BodyBase64 = "";

        // An empty body leaves the hash part as the empty string, so the signed string then goes
        // straight from timestamp to the type codes.
        if (content.length != 0) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5 = md.digest(content);

            String md5String = new String(md5);

            final StringBuilder result = new StringBuilder();
            if (md5 != null) {
                byte[] emptyDigest = md.digest();
                // converting byte array to Hexadecimal String
                for (byte b : emptyDigest) {
                    result.append(String.format("%02X",b));
                }
            }

            Timber.w(result.toString());

            Timber.d("HMAC: MD5 String: " + md5String);
            // A 16-byte MD5 becomes 24 Base64 characters; NO_WRAP keeps any line break out of the
            // signed string.
            md5BodyBase64 = new String(Base64.encode(md5, Base64.NO_WRAP), "UTF-8");

            Timber.d("HMAC: Content hash: " + md5BodyBase64);
        }

        // A fresh random UUID per request makes each signature differ even for the same body in
        // the same second.
        String nonce = UUID.randomUUID().toString();
        Timber.d("HMAC: Nonce: " + nonce);

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        long currentTimeInMillis = cal.getTimeInMillis();
        // Integer division drops the milliseconds, so 12345 ms gives 12.
        long timestamp = currentTimeInMillis / MILLIS_IN_SECONDS;

        Timber.d("HMAC: Timestamp: " + timestamp);

        String contentRawData = nonce + timestamp + md5BodyBase64 + DEVICE_TYPE + APP_TYPE + "1.2.2" + appVersion;
        Timber.d("HMAC: Content Raw Data: " + contentRawData);

        byte[] keyBytes = Base64.decode(HMAC_KEY, Base64.NO_WRAP);
        byte[] requestBytes = contentRawData.getBytes();


        final StringBuilder result = new StringBuilder();
        final StringBuilder hs = new StringBuilder();
            // converting byte array to Hexadecimal String
        for (byte b : content) {
            result.append(String.format("%20x",b));
            hs.append(b);
            hs.append(" ");
        }

        Mac sha256Hmac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        sha256Hmac.init(secretKey);
        sha256Hmac.doFinal(requestBytes);


        // doFinal resets the Mac after each call, so this second call on the same input gives the
        // same HMAC as the first.
        String hash = new String(Base64.encode(sha256Hmac.doFinal(requestBytes), Base64.NO_WRAP));

        String header = "amx " + hash + ":" + nonce + ":" + timestamp + ":" + DEVICE_TYPE + ":" + APP_TYPE + ":1.2.2:" + appVersion;

        Timber.w("HMAC: AUTH HEADER "+header);

        return header;
    }

    /**
     * Reads the whole file into one array sized from file.length(), which is narrowed to int. If
     * the first read returns fewer bytes, the loop reads the rest through buf and copies each
     * chunk after the bytes already read, for example len 10 with a first read of 4 leaves remain
     * 6, copied in at offset 4.
     */
    public static byte[] readFileToBytes(File file) throws IOException {

        int len = (int)file.length();
        byte[] readBytes = new byte[len];
        byte[] buf = new byte[len];

        Timber.w("Send database file : "+file+": "+file.exists()+" : "+file.canWrite()+" : "+file.canRead());
        FileInputStream inputStream = new FileInputStream(file);
        try {
            // Read file
            int byteCount = inputStream.read(readBytes, 0 /* offset */,  len);

            // Read the remaining bytes if the first read returned fewer than the file length
            if (byteCount < len) {
                int remain = len - byteCount;
                while (remain > 0) {
                    int bytesRead =  inputStream.read(buf, 0, remain);
                    System.arraycopy(buf, 0, readBytes,
                            len - remain, bytesRead);
                    remain -= bytesRead;
                }
            }

        } finally {
            // The finally block closes the stream even when a read throws.
            inputStream.close();
        }
        return readBytes;
    }





    /**
     * Initialising the factory with a null KeyStore uses the platform's default trusted
     * certificates. The first trust manager is cast to X509TrustManager because OkHttp's
     * sslSocketFactory takes both the factory and a matching X509 trust manager.
     */
    private void applySocketFactoryForCert(OkHttpClient.Builder builder)  throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, KeyManagementException {
        // Use the platform's default trust store
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        // Create an SSLContext that uses the default TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Null key managers mean no client certificate is offered, and a null SecureRandom leaves
        // the default source of randomness in place.
        sslContext.init(null, new TrustManager[] { trustManager }, null);

        builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
    }


    /**
     * addHeader appends this header rather than replacing one already on the request.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Divisor that turns the UTC millisecond clock into Unix seconds for the signature timestamp.
     */
    public static final long MILLIS_IN_SECONDS = 1000;
}
