import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the game's configuration resource, plain text with one key=value per line. A line without
 * '=' continues the value above it on a new line. Every "sms" line is one activation message; all
 * of them have the same length, so the number of messages is the total length over the length of
 * one entry.
 */
public final class GameConfig
{
    /**
     * The whole resource text. The activation notice runs from end[0] to endstr[0], inclusive.
     */
    String strsms;
    int[] end = new int[1];
    int[] endstr = new int[1];
    private String[] keys = new String[16];
    private String[] values = new String[16];
    private int count;

    /**
     * The device name is not read; no value depends on it.
     */
    public GameConfig(String path, String device) {
        StringBuffer text = new StringBuffer();
        try {
            // A missing resource makes getResourceAsStream return null, so the read below throws
            // and is caught; the text then stays empty and no keys are read.
            InputStream in = getClass().getResourceAsStream(path);
            byte[] buffer = new byte[512];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            // The bytes are decoded only once all of them are read, so a multi-byte UTF-8
            // character split across two 512-byte reads is still decoded whole.
            text.append(new String(bytes.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            System.out.println("config");
        }
        strsms = text.toString();
        int start = 0;
        while (start < strsms.length()) {
            int stop = strsms.indexOf('\n', start);
            if (stop < 0) {
                stop = strsms.length();
            }
            String line = strsms.substring(start, stop);
            int equals = line.indexOf('=');
            // A line starting with '=' has no key and is appended to the value above it. Once 16
            // keys are held, later key lines are appended to the last value too.
            if (equals > 0 && count < keys.length) {
                keys[count] = line.substring(0, equals);
                values[count] = line.substring(equals + 1);
                if (keys[count].equals("notice")) {
                    // This is the offset in strsms of the first character after '='. A later
                    // "notice" line moves the range, but get still returns the first one.
                    end[0] = start + equals + 1;
                    // This is inclusive and covers only the key's own line; continuation lines
                    // added to the value fall outside it. On a last line with no newline, it is
                    // the final character.
                    endstr[0] = stop - 1;
                }
                count++;
            } else if (count > 0) {
                values[count - 1] = values[count - 1] + "\n" + line;
            }
            // This skips the '\n'. Any '\r' before it stays in the line and in the value.
            start = stop + 1;
        }
    }

    /**
     * The n-th value of the key, counted from 1, or "" when there is none.
     */
    private String get(String key, int n) {
        for (int i = 0; i < count; i++) {
            // n is counted down only on matching keys, so with n of 0 or less nothing matches and
            // "" is returned.
            if (keys[i].equals(key) && --n == 0) {
                return values[i];
            }
        }
        return "";
    }

    public int getTotalLength() {
        int total = 0;
        for (int i = 0; i < count; i++) {
            if (keys[i].equals("sms")) {
                // For example, two 6-character entries sum to 12, and 12 / 6 gives 2 messages.
                total += values[i].length();
            }
        }
        return total;
    }

    /**
     * Never 0, so the quotient is defined even without any "sms" line.
     */
    public int getEntryLength() {
        return Math.max(1, get("sms", 1).length());
    }

    public String getSmsAddress() {
        return get("address", 1);
    }

    public String getSmsBody(int n) {
        return get("sms", n);
    }

    public String getAboutText() {
        return get("about", 1);
    }

    public boolean hasPortal() {
        return getPortalUrl().length() > 0;
    }

    public String getPortalUrl() {
        return get("portal", 1);
    }

    public boolean isSmsOnce() {
        return get("smsonce", 1).equals("1");
    }

    public int getNetSupport() {
        // A missing "net" key gives "", which parseInt refuses with NumberFormatException.
        return Integer.parseInt(get("net", 1));
    }
}
