/*
 * Builds a save record byte by byte with a DataOutputStream, puts it in the "RWY" record store,
 * and checks that the game loads stage, affinity, player name and score from it once it reaches
 * state 4, which the test calls the cover. It then calls saveGame and requires the stored bytes to
 * match the written ones exactly, so the write order here must follow the game's own field order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SavedProgressTest {
    @Test
    public void progressWrittenToTheStoreIsReadAtStartAndSavedBackTheSame() throws Exception {
        GameDriver.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(500);
        // Six affinity bytes with values 1 to 6, so affinity[5] reads back as 6.
        for (int i = 0; i < 6; i++) {
            out.writeByte(i + 1);
        }
        for (int i = 0; i < 6; i++) {
            out.writeShort(10 * i);
        }
        out.writeByte(3);
        // writeUTF adds a two-byte length before the modified UTF-8 bytes.
        out.writeUTF("存档");
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.write(2);
        // Eleven flags, with only index 6 true.
        for (int i = 0; i < 11; i++) {
            out.writeBoolean(i == 6);
        }
        byte[] saved = bytes.toByteArray();
        // the splash reads the store after its 100 frames
        ResourceUtil.accessRecordStore(false, saved, "RWY");
        GameDriver.waitFor("the cover", () -> GameDriver.state() == 4);
        assertEquals(3, GameCanvas.stage);
        assertEquals(6, GameCanvas.affinity[5]);
        assertEquals("存档", GameCanvas.playerName);
        assertEquals(500, GameDriver.get(GameCanvas.class, "score"));
        GameDriver.canvas.saveGame();
        assertArrayEquals(saved, ResourceUtil.accessRecordStore(true, null, "RWY"));
    }
}
