/*
 * Sends keeping reports through ApiRequestTask and records every error code and response its
 * listener gets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.cashbox.AppTestBase;

public class ApiRequestTaskTest extends AppTestBase {

    private final List<Integer> errorCodes = new ArrayList<>();
    private final List<JSONObject> responses = new ArrayList<>();

    private void report(String code) {
        new ApiRequestTask(app, (requestCode, errorCode, response, tag) -> {
            errorCodes.add(errorCode);
            responses.add(response);
        }, "com.example.game", code, false).execute(new ApiRequest[0]);
        // idle delivers the posted result, so the lists are filled by the time report returns.
        idle();
    }

    @Test
    public void reportsKeepingAndHandsOnEveryAnswer() {
        signIn("2468");
        install("com.example.game");
        app.getDatabase().insertApp("com.example.game", "00", 0, 15, null, null);

        report("GAME-7741");
        // A successful report moves the app from state 15 to 31.
        assertEquals(31, app.getDatabase().getState("com.example.game"));
        assertEquals("SetAppKeepingResult wmid=123456789012345 package=com.example.game confirmCode=GAME-7741 isInstalled=true",
                server.records.get(1));

        report("NO-SUCH-CODE");
        // Both calls give error code 0; a refused code shows only in the response's retdesc.
        assertEquals(List.of(0, 0), errorCodes);
        assertEquals(0, responses.get(0).optInt("retval"));
        assertEquals("Unknown confirm code", responses.get(1).optString("retdesc"));
    }
}
