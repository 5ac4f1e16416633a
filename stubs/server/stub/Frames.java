// Part of the server stand-in for tests/runs, not the real server.
package stub;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/** Draws the stand-in's pictures: title, time, size and extra lines ('\n' splits them) on a background coloured by the title. */
public class Frames {
	public static BufferedImage drawFrame(String title, String timeText, int w, int h, String extra) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int hue = title.hashCode();
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor((hue & 255) / 255f, .5f, .5f), w, h, Color.getHSBColor(((hue >> 8) & 255) / 255f, .6f, .2f)));
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		List<String> lines = new ArrayList<>(List.of(title, timeText, w + "x" + h));
		if (extra != null && !extra.isEmpty()) lines.addAll(Arrays.asList(extra.split("\n")));
		float fs = Math.max(6, Math.min(w / 12f, (h - 4f) / lines.size() / 1.25f));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 100));
		int widest = 1;
		for (String l : lines) widest = Math.max(widest, g.getFontMetrics().stringWidth(l));
		fs = Math.max(6, Math.min(fs, 100f * (w - 8) / widest));
		g.setFont(g.getFont().deriveFont(fs));
		float y = fs;
		for (String l : lines) {
			g.setColor(Color.BLACK);
			g.drawString(l, 5, y + 1);
			g.setColor(Color.WHITE);
			g.drawString(l, 4, y);
			y += fs * 1.25f;
		}
		g.dispose();
		return img;
	}

	public static byte[] drawFrameJpeg(String title, String timeText, int w, int h, String extra) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(drawFrame(title, timeText, w, h, extra), "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The ETag of a picture: a hash of everything drawn in it. */
	public static String etag(String title, String timeText, int w, int h, String extra) {
		return "\"" + sha1(title + "|" + timeText + "|" + w + "x" + h + "|" + extra).substring(0, 16) + "\"";
	}

	static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
