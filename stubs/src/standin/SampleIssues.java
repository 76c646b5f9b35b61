// Sample issues for the start runner, the tests and StoreServer: writes <id>.mz (pages as formats.md
// describes them), <id>_1.zip (stubs/data/published.json and every file its components name) and
// the cover <id>.png.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleIssues {
	public static final File DATA = new File("stubs/data");
	public static final int PAGES = 6;
	public static final int WIDTH = 1024;
	public static final int HEIGHT = 1536;
	private static final int TILE = 256;

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Writes every issue of stubs/data/catalogue.json into dir, but for those already there.
	 */
	public static JSONArray writeCatalogue(File dir) throws IOException, JSONException {
		JSONArray catalogue = new JSONArray(read(new File(DATA, "catalogue.json")));
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject issue = catalogue.getJSONObject(i);
			if (!new File(dir, issue.getString("ContentID") + "_1.zip").exists())
				write(dir, issue.getString("ContentID"), issue.getString("Name"), false);
		}
		return catalogue;
	}

	/**
	 * Writes one issue; with brokenInteractivities its published.json is cut short.
	 */
	public static void write(File dir, String contentId, String name, boolean brokenInteractivities) throws IOException, JSONException {
		dir.mkdirs();
		String published = read(new File(DATA, "published.json"));
		JSONObject pages = new JSONObject(published).getJSONObject("Pages");
		Color paper = Color.getHSBColor((Math.abs(contentId.hashCode()) % 360) / 360f, 0.25f, 0.95f);

		List<BufferedImage> images = new ArrayList<BufferedImage>();
		for (int p = 0; p < PAGES; p++)
			images.add(page(name, p, paper, pages.optJSONObject(String.format("%03d", p))));
		Files.write(new File(dir, contentId + ".mz").toPath(), mz(images));
		ImageIO.write(scale(images.get(0), 200, 300), "png", new File(dir, contentId + ".png"));

		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, contentId + "_1.zip")));
		entry(zip, "published.json", (brokenInteractivities ? published.substring(0, published.length() / 2) : published).getBytes(StandardCharsets.UTF_8));
		for (int i = 1; i <= 3; i++)
			entry(zip, "picture" + i + ".png", png(picture("Picture " + i, 400, 300, Color.getHSBColor(i / 4f, 0.5f, 0.8f))));
		entry(zip, "picto.png", png(picture("+", 128, 128, new Color(0xD32F2F))));
		entry(zip, "button.png", png(picture("Play", 432, 192, new Color(0x388E3C))));
		entry(zip, "pano.png", png(panorama()));
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		ZipOutputStream object = new ZipOutputStream(frames);
		for (int i = 1; i <= 12; i++)
			entry(object, "frame" + i + ".png", png(picture(String.valueOf(i), 216, 216, Color.getHSBColor(i / 12f, 0.6f, 0.9f))));
		object.close();
		entry(zip, "object.zip", frames.toByteArray());
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		ZipOutputStream site = new ZipOutputStream(html);
		entry(site, "index.html", ("<html><head><link rel=\"stylesheet\" href=\"style.css\"></head><body><h1>" + name + "</h1><p>Map of the city</p></body></html>").getBytes(StandardCharsets.UTF_8));
		entry(site, "style.css", "h1 { color: #1565c0; }".getBytes(StandardCharsets.UTF_8));
		site.close();
		entry(zip, "html.zip", html.toByteArray());
		entry(zip, "sound.wav", wav());
		entry(zip, "clip.avi", avi());
		zip.close();
	}

	/**
	 * The .mz file: a header of big-endian ints (pages, width, height, tile columns, tile rows,
	 * then per page its tile sizes, its thumbnail size and its mini thumbnail size), then per page
	 * its tiles, column by column, and its thumbnail, then all the mini thumbnails.
	 */
	static byte[] mz(List<BufferedImage> pages) throws IOException {
		int columns = WIDTH / TILE, rows = HEIGHT / TILE;
		ByteArrayOutputStream header = new ByteArrayOutputStream(), data = new ByteArrayOutputStream(), minis = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		out.writeInt(pages.size());
		out.writeInt(WIDTH);
		out.writeInt(HEIGHT);
		out.writeInt(columns);
		out.writeInt(rows);
		for (BufferedImage page : pages) {
			for (int c = 0; c < columns; c++)
				for (int r = 0; r < rows; r++) {
					byte[] tile = png(page.getSubimage(c * TILE, r * TILE, TILE, TILE));
					out.writeInt(tile.length);
					data.write(tile);
				}
			byte[] thumb = png(scale(page, 512, 768));
			byte[] mini = png(scale(page, 128, 192));
			out.writeInt(thumb.length);
			out.writeInt(mini.length);
			data.write(thumb);
			minis.write(mini);
		}
		header.write(data.toByteArray());
		header.write(minis.toByteArray());
		return header.toByteArray();
	}

	private static BufferedImage page(String name, int index, Color paper, JSONObject components) throws JSONException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(image);
		g.setColor(paper);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 80));
		g.drawString(name, 64, 144);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 240));
		g.drawString(String.valueOf(index + 1), WIDTH - 240, HEIGHT - 80);
		if (components != null) {
			// Each component's zone is outlined and named on the page.
			JSONArray list = components.getJSONArray("Components");
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 36));
			g.setStroke(new BasicStroke(6));
			for (int i = 0; i < list.length(); i++) {
				JSONObject zone = list.getJSONObject(i).getJSONObject("MainZone");
				int x = zone.getInt("X"), y = zone.getInt("Y");
				g.setColor(new Color(0x1565C0));
				g.drawRect(x, y, zone.getInt("W"), zone.getInt("H"));
				g.drawString(list.getJSONObject(i).getString("Type"), x + 16, y + 48);
			}
		}
		g.dispose();
		return image;
	}

	private static BufferedImage picture(String label, int w, int h, Color color) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 3));
		g.drawString(label, (w - g.getFontMetrics().stringWidth(label)) / 2, h * 2 / 3);
		g.dispose();
		return image;
	}

	/**
	 * A 360 degree strip: sky, hills and the four cardinal points, joining up at its ends.
	 */
	private static BufferedImage panorama() {
		BufferedImage image = new BufferedImage(1024, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(image);
		g.setColor(new Color(0x81D4FA));
		g.fillRect(0, 0, 1024, 200);
		g.setColor(new Color(0x558B2F));
		for (int x = 0; x < 1024; x++)
			g.drawLine(x, 200, x, 140 - (int) (30 * Math.sin(x * 2 * Math.PI / 1024 * 3)));
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		String[] points = { "N", "E", "S", "W" };
		for (int i = 0; i < 4; i++)
			g.drawString(points[i], i * 256 + 116, 60);
		g.dispose();
		return image;
	}

	private static Graphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	private static BufferedImage scale(BufferedImage source, int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(image);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		return image;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * Half a second of a 440 Hz tone, 8 kHz 8-bit mono PCM.
	 */
	private static byte[] wav() throws IOException {
		int samples = 4000;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LittleEndian out = new LittleEndian(bytes);
		out.text("RIFF").int32(36 + samples).text("WAVE");
		out.text("fmt ").int32(16).int16(1).int16(1).int32(8000).int32(8000).int16(1).int16(8);
		out.text("data").int32(samples);
		for (int i = 0; i < samples; i++)
			bytes.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		return bytes.toByteArray();
	}

	/**
	 * Three frames of Motion JPEG in an AVI file, one per second.
	 */
	static byte[] avi() throws IOException {
		int w = 160, h = 120;
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 1; i <= 3; i++) {
			BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = graphics(frame);
			g.setColor(Color.getHSBColor(i / 3f, 0.7f, 0.8f));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 60));
			g.drawString(String.valueOf(i), 60, 85);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(frame, "jpg", jpeg);
			frames.add(jpeg.toByteArray());
		}
		ByteArrayOutputStream movi = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
		LittleEndian m = new LittleEndian(movi), x = new LittleEndian(index);
		int largest = 0;
		for (byte[] frame : frames) {
			int padded = frame.length + (frame.length & 1);
			x.text("00dc").int32(0x10).int32(4 + movi.size()).int32(frame.length);
			m.text("00dc").int32(frame.length);
			movi.write(frame);
			if (padded > frame.length)
				movi.write(0);
			largest = Math.max(largest, padded);
		}
		ByteArrayOutputStream strl = new ByteArrayOutputStream();
		LittleEndian s = new LittleEndian(strl);
		s.text("strl");
		s.text("strh").int32(56).text("vids").text("MJPG").int32(0).int16(0).int16(0).int32(0)
				.int32(1).int32(1).int32(0).int32(frames.size()).int32(largest).int32(-1).int32(0)
				.int16(0).int16(0).int16(w).int16(h);
		s.text("strf").int32(40).int32(40).int32(w).int32(h).int16(1).int16(24).text("MJPG")
				.int32(w * h * 3).int32(0).int32(0).int32(0).int32(0);
		ByteArrayOutputStream hdrl = new ByteArrayOutputStream();
		LittleEndian hd = new LittleEndian(hdrl);
		hd.text("hdrl");
		hd.text("avih").int32(56).int32(1000000).int32(largest).int32(0).int32(0x10).int32(frames.size())
				.int32(0).int32(1).int32(largest).int32(w).int32(h).int32(0).int32(0).int32(0).int32(0);
		hd.text("LIST").int32(strl.size());
		hdrl.write(strl.toByteArray());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		LittleEndian f = new LittleEndian(file);
		f.text("RIFF").int32(4 + 8 + hdrl.size() + 12 + movi.size() + 8 + index.size()).text("AVI ");
		f.text("LIST").int32(hdrl.size());
		file.write(hdrl.toByteArray());
		f.text("LIST").int32(4 + movi.size()).text("movi");
		file.write(movi.toByteArray());
		f.text("idx1").int32(index.size());
		file.write(index.toByteArray());
		return file.toByteArray();
	}

	private static class LittleEndian {
		private final OutputStream out;

		LittleEndian(OutputStream out) {
			this.out = out;
		}

		LittleEndian text(String fourCC) throws IOException {
			out.write(fourCC.getBytes(StandardCharsets.US_ASCII));
			return this;
		}

		LittleEndian int32(int v) throws IOException {
			return int16(v & 0xFFFF).int16(v >>> 16);
		}

		LittleEndian int16(int v) throws IOException {
			out.write(v & 0xFF);
			out.write((v >> 8) & 0xFF);
			return this;
		}
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
