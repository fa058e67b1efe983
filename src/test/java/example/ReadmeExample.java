package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.generic.HttpRequestBuilder;
import com.obvefen.core.generic.SMGenericRequestController;
import com.obvefen.net.http.HttpClient;
import com.obvefen.net.http.HttpRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's example: an app, hosted by Robolectric, starts the SDK and makes one request to
 * the running server replacement. Run it with the README's command while the server runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample implements SMGenericRequestController.FromGenericRequestController {

    private volatile boolean done;

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ObveFen.getInstance().setApplicationContext(app);   // the SDK's start, as in Application.onCreate

        new SMGenericRequestController(this).sendRequest(new HttpRequestBuilder(HttpClient.Method.GET)
                .baseURL(":host/api/v1/apps/:appid/me").build());

        for (int i = 0; i < 500 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Override
    public void onComplete(RequestProcessor.KINDS kind, HttpRequest request, HttpResponse response) {
        System.out.println("The server answered " + response.getStatusCode() + ": " + response.getContent());
        done = true;
    }

    @Override
    public void onFailure(ObveFenError error) {
        System.out.println("The request failed: " + error);
        done = true;
    }
}
