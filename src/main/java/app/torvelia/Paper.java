/*
 * One paper choice of a book style: image, thumbnail, option and preview resource ids, an id, a
 * display name, and whether it is supported and dark, exposed through StyleOption.
 */
package app.torvelia;

public final class Paper implements StyleOption {
	public int paperResId;
	public int paperThumbResId;
	public int paperOptionResId;
	public int previewResId;

	/** Paper identifier */
	public int id;

	/** Paper name */
	public String paperName;

	/**
	 * Unsupported papers are left out of supportedPapers, fail StyleManager.validate and make
	 * getPaperResId fall back; the fallback paper keeps false here.
	 */
	public boolean supported;
	public boolean dark;

	public Paper() {
	}

	// Fallback paper: ids and resources set to -1
	public Paper(int unused) {
		id = -1;
		paperResId = -1;
		paperOptionResId = -1;
		paperThumbResId = -1;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return paperName;
	}

	@Override
	public int getOptionResId() {
		return paperOptionResId;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Paper [")
			.append("paperResId=")
			.append(paperResId)
			.append(", paperThumbResId=")
			.append(paperThumbResId)
			.append(", paperOptionResId=")
			.append(paperOptionResId)
			.append(", paperThumbResId=")
			.append(paperThumbResId)
			.append("");
		return builder.toString();
	}
}
