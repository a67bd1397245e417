/*
 * Checks that the friend list the connector writes matches the lookups it answers. Two entries go
 * in, and each comes back on disk with a trailing comma added. The address and nickname lookups
 * then find a listed friend and give false or null for an unknown one.
 */
package jp.galbevel.linphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FriendListTest {

    @TempDir
    Path dir;

    @Test
    void FriendListIsWrittenAndRead() throws Exception {
        LinphonecConnector linphonecConnector = new LinphonecConnector();
        linphonecConnector.SetFrinedListPath(dir.resolve("friend_list.txt").toString());
        linphonecConnector.UpdateFriendsList(new String[]{"sip:alice@sip.voip.example,alice", "sip:bob@sip.voip.example,bob"});

        assertEquals(List.of("sip:alice@sip.voip.example,alice,", "sip:bob@sip.voip.example,bob,"),
                Files.readAllLines(dir.resolve("friend_list.txt")));
        assertTrue(linphonecConnector.IsFriend("sip:bob"));
        assertFalse(linphonecConnector.IsFriend("sip:mallory"));
        assertEquals("sip:bob@sip.voip.example", linphonecConnector.GetSipAccountFromNickname("bob"));
        assertNull(linphonecConnector.GetSipAccountFromNickname("mallory"));
    }
}
