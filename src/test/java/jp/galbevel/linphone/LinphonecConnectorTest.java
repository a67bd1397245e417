/*
 * Runs one connector and one caller, alice, against a shared Kamailio for the whole class. The
 * tests run in the fixed @Order sequence because each one leaves the registered account and the
 * auto-answer setting for the next. Calls are driven by typing commands into alice's linphonec and
 * polling, for a bounded number of seconds, for the connector's state or printed output to change.
 * Each test that places a call hangs it up, so the next one starts with nothing ringing or
 * connected.
 */
package jp.galbevel.linphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of one connector started on the shipped settings, called by alice.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LinphonecConnectorTest {

    static LinphonecConnector linphonecConnector;
    static TestBed.Caller alice;

    @BeforeAll
    static void Start() throws Exception {
        TestBed.StartKamailio();
        linphonecConnector = TestBed.StartConnector(TestBed.ShippedConfig(), null);
        linphonecConnector.start();
        alice = new TestBed.Caller();
    }

    @AfterAll
    static void End() throws Exception {
        alice.End();
        linphonecConnector.EndLinphonecConnector();
        TestBed.EndKamailio();
    }

    // alice calls; true once the connector rings
    static boolean Call() throws Exception {
        alice.Send("call sip:robot@sip.voip.example");
        return TestBed.Await(() -> linphonecConnector.IsReceiving(), 10);
    }

    /**
     * Asserts instead of returning a result, so a call that neither rings nor connects within 10 s
     * stops the calling test.
     */
    static void CallAndAnswer() throws Exception {
        assertTrue(Call());
        linphonecConnector.SendCommandToLinphonec("answer");
        assertTrue(TestBed.Await(() -> linphonecConnector.IsConnected(), 10));
    }

    // true once linphonec says it is registered as _user
    static boolean RegisterUser(String _user) throws Exception {
        // The mark limits the search to output after this point, so a registered line left by an
        // earlier account does not count.
        int mark = TestBed.Mark();
        linphonecConnector.RegisterUser();
        // A fixed 2 s pause lets the registration finish before status is asked for; the reply is
        // then awaited for up to 5 s more.
        Thread.sleep(2000);
        linphonecConnector.SendCommandToLinphonec("status register");
        return TestBed.Printed(mark, "registered, identity=sip:" + _user + "@sip.voip.example", 5);
    }

    static void HangUp() throws Exception {
        alice.Send("terminate");
        // Both flags must drop, so the line ends idle whether the call had been answered or was
        // still ringing.
        assertTrue(TestBed.Await(() -> !linphonecConnector.IsConnected() && !linphonecConnector.IsReceiving(), 10));
    }

    @Test
    @Order(1)
    void StartRegistersAndFindsTheDevices() {
        assertFalse(linphonecConnector.errorConfig);
        assertFalse(linphonecConnector.errorRegister);
        assertFalse(linphonecConnector.errorCameraCapture);
        assertFalse(linphonecConnector.errorRinger);
        assertFalse(linphonecConnector.errorPlayback);
        assertFalse(linphonecConnector.errorAudioCapture);
        assertFalse(linphonecConnector.sendErrorMessageToCaller);
    }

    @Test
    @Order(2)
    void LoginDataIsWrittenAndRegistered() throws Exception {
        // The login data becomes one comma-separated line of user, host and password with a
        // trailing comma, as read back below.
        linphonecConnector.UpdateSipInformation("robot2@sip.voip.example", "127.0.0.1", "secret");
        assertEquals("robot2@sip.voip.example,127.0.0.1,secret,",
                Files.readAllLines(Paths.get(linphonecConnector.loginDataPath)).get(0));

        assertTrue(RegisterUser("robot2"));

        linphonecConnector.UpdateSipInformation("robot@sip.voip.example", "127.0.0.1", "secret");
        assertTrue(RegisterUser("robot"));
    }

    @Test
    @Order(3)
    void FriendsCallRingsAndOthersAreTerminated() throws Exception {
        assertTrue(Call());
        assertEquals("sip:alice", linphonecConnector.GetReceivingSIPAddress());
        assertFalse(linphonecConnector.IsConnected());
        HangUp();

        // Registering the same caller process as mallory makes it an unknown caller, which is
        // expected to be declined without ringing.
        alice.Register("mallory");
        try {
            int mark = alice.lines.length();
            alice.Send("call sip:robot@sip.voip.example");
            assertTrue(alice.Printed(mark, "ended (Call declined)", 10));
            assertFalse(linphonecConnector.IsReceiving());
        } finally {
            // Restored in finally so that a failure here does not leave later tests calling as
            // mallory.
            alice.Register("alice");
        }
    }

    @Test
    @Order(4)
    void AutoAnswerAnswersEveryCallUntilDisabled() throws Exception {
        // No answer command is sent, so being connected within 10 s shows that the connector
        // answered by itself.
        linphonecConnector.SetAutoAnswer("enabled");
        alice.Send("call sip:robot@sip.voip.example");
        assertTrue(TestBed.Await(() -> linphonecConnector.IsConnected(), 10));
        HangUp();

        linphonecConnector.SetAutoAnswer("disabled");
        assertTrue(Call());
        // Two seconds with no connection is taken as "not answered"; the call is still ringing, so
        // HangUp clears it.
        Thread.sleep(2000);
        assertFalse(linphonecConnector.IsConnected());
        HangUp();
    }

    @Test
    @Order(5)
    void FriendOnlyAutoAnswerAnswersAFriend() throws Exception {
        linphonecConnector.SetFriendOnlyAutoAnswer(true);
        try {
            alice.Send("call sip:robot@sip.voip.example");
            assertTrue(TestBed.Await(() -> linphonecConnector.IsConnected(), 10));
            HangUp();
        } finally {
            // Turned off again so that the following tests answer by hand.
            linphonecConnector.SetFriendOnlyAutoAnswer(false);
        }
    }

    @Test
    @Order(6)
    void CallIsConnectedUntilTheCallerHangsUp() throws Exception {
        CallAndAnswer();
        assertFalse(linphonecConnector.IsReceiving());
        HangUp();
    }

    @Test
    @Order(7)
    void CallersMessagesAreQueuedAsCommands() throws Exception {
        CallAndAnswer();
        int mark = TestBed.Mark();
        alice.Send("chat sip:robot@sip.voip.example forward");
        alice.Send("chat sip:robot@sip.voip.example back");
        // The interruptible: prefix sends a message to the second queue, and the prefix is
        // stripped, as the "stop" assertion shows.
        alice.Send("chat sip:robot@sip.voip.example interruptible:stop");
        // Seeing the last message printed shows that all three arrived; the extra 500 ms gives the
        // connector time to queue it.
        assertTrue(TestBed.Printed(mark, "interruptible:stop", 10));
        Thread.sleep(500);

        // Messages come out one per call in arrival order, and null is returned once the queue is
        // empty.
        assertEquals("forward", linphonecConnector.GetMessageFromLinphonec());
        assertEquals("back", linphonecConnector.GetMessageFromLinphonec());
        assertNull(linphonecConnector.GetMessageFromLinphonec());
        assertEquals("stop", linphonecConnector.GetInterruptibleMessageFromLinphonec());
        assertNull(linphonecConnector.GetInterruptibleMessageFromLinphonec());
        HangUp();
    }

    @Test
    @Order(8)
    void ChatMessageReachesTheConnectedCallerOnly() throws Exception {
        int mark = alice.lines.length();
        // Sent while no call is connected; the indexOf check below expects it never to reach
        // alice.
        linphonecConnector.SendChatMessageToLinphonec("early");
        CallAndAnswer();
        linphonecConnector.SendChatMessageToLinphonec("hello");
        assertTrue(alice.Printed(mark, "Message received from sip:robot@sip.voip.example: hello", 10));
        assertEquals(-1, alice.lines.indexOf("early", mark));
        HangUp();
    }

    @Test
    @Order(9)
    void PasswordPromptRestartsLinphonec() throws Exception {
        // Kept so that the test can check below that this process exits after the connector
        // replaces it.
        Process first = linphonecConnector.linphonecProcess;
        // the restarted linphonec logs in with the login data, not with what its linphonerc kept
        linphonecConnector.UpdateSipInformation("robot2@sip.voip.example", "127.0.0.1", "secret");
        int mark = TestBed.Mark();
        linphonecConnector.SendCommandToLinphonec("unregister");
        linphonecConnector.SendCommandToLinphonec("register sip:robot@sip.voip.example 127.0.0.1 wrong");
        Thread.sleep(2000);
        // answer the prompt "Password for robot on sip.voip.example: " with the password of the login data
        linphonecConnector.SendCommandToLinphonec("secret");

        // Up to 30 s are allowed, since the old linphonec must stop and a new one must start and
        // register.
        assertTrue(TestBed.Printed(mark, "registered, identity=sip:robot2@sip.voip.example", 30));
        assertTrue(first.waitFor(5, TimeUnit.SECONDS));
        // the new linphonec has gone through the self-diagnosis
        assertTrue(TestBed.Printed(mark, "Camera capture device found.", 15));

        // the connector goes on with the new linphonec
        mark = TestBed.Mark();
        linphonecConnector.SendCommandToLinphonec("status register");
        assertTrue(TestBed.Printed(mark, "registered, identity=sip:robot2@sip.voip.example", 5));
    }

    @Test
    @Order(10)
    void EndStopsLinphonec() throws Exception {
        linphonecConnector.EndLinphonecConnector();
        // @AfterAll calls EndLinphonecConnector a second time, on this already-ended connector.
        assertTrue(linphonecConnector.linphonecProcess.waitFor(5, TimeUnit.SECONDS));
    }
}
