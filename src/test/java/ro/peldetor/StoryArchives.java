package ro.peldetor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.robolectric.util.ReflectionHelpers;

/**
 * Plain story archives as the reader names its files: page images b<NN>p<MM>f.jpg (front) and
 * s.jpg (back) for each page, and voice files b<NN>a<MM>.mp3 for each page but the last, padded
 * with a stored entry to the exact size the app expects for the story.
 */
final class StoryArchives {

	private StoryArchives() {
	}

	/** storyNumber and storyType as MainMenu uses them: 0 free, 1 payed. */
	static byte[] of(int storyNumber, int storyType) throws IOException {
		int storyId = storyNumber + 1 + (storyType == 0 ? 0 : Constants.FREE_STORY_FILENAME.length);
		Stories.setStoryId(storyId);
		int pageCount = ReflectionHelpers.getStaticField(Stories.class, "pageCount");
		long size = storyType == 0 ? Constants.FREE_STORY_SIZES[storyNumber] : Constants.PAYED_STORY_SIZES[storyNumber];
		byte[] unpadded = zip(storyId, pageCount, 0);
		return zip(storyId, pageCount, (int) (size - unpadded.length));
	}

	static String fileName(int storyNumber, int storyType) {
		return storyType == 0 ? Constants.FREE_STORY_FILENAME[storyNumber] : Constants.PAYED_STORY_FILENAME[storyNumber];
	}

	/** Where the app keeps a downloaded story. */
	static File storyFile(int storyNumber, int storyType) {
		return new File(android.os.Environment.getExternalStorageDirectory() + Constants.APP_PATH + fileName(storyNumber, storyType));
	}

	/** Puts the story on the device as a finished download. */
	static File download(int storyNumber, int storyType) throws IOException {
		File file = storyFile(storyNumber, storyType);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), of(storyNumber, storyType));
		return file;
	}

	private static byte[] zip(int storyId, int pageCount, int padding) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int page = 0; page < pageCount; page++) {
				String prefix = String.format("b%02d", storyId);
				put(zip, String.format("%sp%02df.jpg", prefix, page), image(new Color(60 + page * 6, 120, 200)));
				put(zip, String.format("%sp%02ds.jpg", prefix, page), image(new Color(200, 120, 60 + page * 6)));
				if (page < pageCount - 1) {
					put(zip, String.format("%sa%02d.mp3", prefix, page), new byte[] { 'I', 'D', '3' });
				}
			}
			ZipEntry pad = new ZipEntry("padding");
			pad.setMethod(ZipEntry.STORED);
			CRC32 crc = new CRC32();
			crc.update(new byte[padding]);
			pad.setSize(padding);
			pad.setCrc(crc.getValue());
			zip.putNextEntry(pad);
			zip.write(new byte[padding]);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static byte[] image(Color color) throws IOException {
		BufferedImage image = new BufferedImage(32, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
