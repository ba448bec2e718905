/**
 * The activation record: how many of the required messages have been sent, kept as byte 0 of
 * record 1 in the record store storeName.
 */
public final class SaveSlot
{
    String storeName;
    byte requiredCount;
    byte sentCount;
    /**
     * The notice lines drawn on the activation screen.
     */
    String[] lines;

    /**
     * The stage count is taken for the caller's sake and not kept; nothing reads it.
     */
    public SaveSlot(String storeName, byte requiredCount, byte stageCount, String[] lines) {
        this.storeName = storeName;
        this.requiredCount = requiredCount;
        this.lines = lines;
    }

    /**
     * Counts one more sent message and keeps the count. Returns true once the required number is
     * reached.
     */
    boolean recordSent() {
        // This writes the new count as a single byte. The count only grows, so after the first
        // true every later call also returns true.
        sentCount++;
        ResourceUtil.accessRecordStore(false, new byte[] {sentCount}, storeName);
        return sentCount >= requiredCount;
    }
}
