package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in support: the stand-ins' data file (users, passwords, tokens, rosters, vCards, the
 * status service's versions) and the small state file beside it (device links, accounts made by
 * in-band registration, published photos), so a restart keeps them.
 */
final class Data {
    static final String DOMAIN = "chat.example";
    static final String ROOMS = "conference.chat.example";

    private final File stateFile;
    private final Properties props = new Properties();
    private final Properties state = new Properties();

    Data(File file, File stateFile) throws IOException {
        this.stateFile = stateFile != null ? stateFile : new File(file.getAbsoluteFile().getParentFile(), "state.properties");
        load(file, props);
        if (this.stateFile.exists()) {
            load(this.stateFile, state);
        }
    }

    private static void load(File f, Properties p) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
    }

    String get(String key) {
        return props.getProperty(key);
    }

    String get(String key, String def) {
        return props.getProperty(key, def);
    }

    synchronized String state(String key) {
        return state.getProperty(key);
    }

    synchronized void setState(String key, String value) throws IOException {
        state.setProperty(key, value);
        OutputStream out = new FileOutputStream(stateFile);
        try {
            state.store(out, "stand-in state: device links and registered accounts");
        } finally {
            out.close();
        }
    }

    /** The accounts: the data file's users plus those registered in band. */
    boolean isUser(String user) {
        return password(user) != null;
    }

    String password(String user) {
        String p = get(user + ".password");
        return p != null ? p : state("registered." + user);
    }

    /** The user whose access token this is, or null. */
    String userOfToken(String token) {
        for (String u : list("users")) {
            if (token != null && token.equals(get(u + ".token"))) {
                return u;
            }
        }
        return null;
    }

    List<String> list(String key) {
        List<String> out = new ArrayList<String>();
        for (String s : get(key, "").split(",")) {
            if (s.trim().length() > 0) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** Contact local parts of a user's roster in the data file (keys user.roster.contact). */
    List<String> rosterOf(String user) {
        List<String> out = new ArrayList<String>();
        String prefix = user + ".roster.";
        for (String k : props.stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                out.add(k.substring(prefix.length()));
            }
        }
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * The photo the person published last (a vCard set), else a square PNG in the person's photo
     * colour with a lighter band, or null without a colour.
     */
    byte[] photo(String person) {
        String published = state(person + ".photo");
        if (published != null) {
            return java.util.Base64.getDecoder().decode(published);
        }
        String c = get(person + ".color");
        if (c == null) {
            return null;
        }
        int rgb = Integer.parseInt(c, 16);
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 32, 32);
        g.setColor(new Color(rgb).brighter());
        g.fillOval(8, 4, 16, 16);
        g.fillRect(4, 22, 24, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * The photo hash sent in presence: a negative decimal number whose negation is the picture
     * id (the client forms the picture URL from it), here the CRC-32 of the PNG.
     */
    String photoHash(String person) {
        byte[] png = photo(person);
        if (png == null) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(png);
        return "-" + crc.getValue();
    }

    /** Everyone with a vCard in the data file: entries "name.fn". */
    List<String> people() {
        List<String> out = new ArrayList<String>();
        for (String k : props.stringPropertyNames()) {
            if (k.endsWith(".fn")) {
                out.add(k.substring(0, k.length() - 3));
            }
        }
        return out;
    }
}
