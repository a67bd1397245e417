/*
 * Builds connectors on settings that do not fit the machine or the server, and reads the error
 * flags they hold right after InitLinphonecConnector, before start. One Kamailio runs for the
 * whole class. Each test has its own connector in a fresh HOME and ends it in finally, so a failed
 * assertion does not leave linphonec running.
 */
package jp.galbevel.linphone;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Self-diagnosis: what the connector does when its settings do not match this machine or the server.
 */
class LinphonecConnectorDiagnosisTest {

    @BeforeAll
    static void Start() throws Exception {
        TestBed.StartKamailio();
    }

    @AfterAll
    static void End() throws Exception {
        TestBed.EndKamailio();
    }

    @Test
    void MissingCameraIsToldToTheCaller() throws Exception {
        int mark = TestBed.Mark();
        LinphonecConnector linphonecConnector =
                TestBed.StartConnector(TestBed.ShippedConfig().replace("Static picture", "No camera"), null);
        TestBed.Caller alice = new TestBed.Caller();
        try {
            assertTrue(linphonecConnector.errorCameraCapture);
            assertFalse(linphonecConnector.errorAudioCapture);
            assertTrue(linphonecConnector.sendErrorMessageToCaller);

            linphonecConnector.start();
            assertTrue(TestBed.Printed(mark, "linphonec> camera off", 5));

            // The reply is searched in alice's own output, marked separately, because it appears
            // in the caller's linphonec rather than the connector's.
            int callerMark = alice.lines.length();
            alice.Send("call sip:robot@sip.voip.example");
            assertTrue(TestBed.Await(() -> linphonecConnector.IsReceiving(), 10));
            linphonecConnector.SendCommandToLinphonec("answer");
            assertTrue(alice.Printed(callerMark, "Message received from sip:robot@sip.voip.example: Camera error", 10));
        } finally {
            alice.End();
            linphonecConnector.EndLinphonecConnector();
        }
    }

    @Test
    void RefusedPasswordSetsErrorRegister() throws Exception {
        // "wrong" replaces the password in the login data before InitLinphonecConnector, so the
        // first registration is refused.
        LinphonecConnector linphonecConnector = TestBed.StartConnector(TestBed.ShippedConfig(), "wrong");
        try {
            assertTrue(linphonecConnector.errorRegister);
        } finally {
            linphonecConnector.EndLinphonecConnector();
        }
    }

    @Test
    void MissingConfigSetsErrorConfig() throws Exception {
        // A null config writes no linphonerc into the new HOME, so the connector is handed the
        // path of a missing file.
        LinphonecConnector linphonecConnector = TestBed.StartConnector(null, null);
        try {
            assertTrue(linphonecConnector.errorConfig);
            assertTrue(linphonecConnector.sendErrorMessageToCaller);
        } finally {
            linphonecConnector.EndLinphonecConnector();
        }
    }
}
