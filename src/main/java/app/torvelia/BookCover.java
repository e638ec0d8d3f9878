/*
 * One cover choice of a book style: its id, its image and option-image resource ids, its display
 * name, and its title, info text and dash line colors. It exposes id, name and option image
 * through StyleOption.
 */
package app.torvelia;

public final class BookCover implements StyleOption {
	public int coverId;
	/**
	 * StyleManager.validate treats -1 here as a missing cover.
	 */
	public int coverResId;
	public int coverOptionResId;

	public String coverName;

	public int titleColor;
	public int infoTextColor;
	public int dashLineColor;

	public BookCover() {
	}

	// Fallback cover: ids, resources and colors set to -1
	public BookCover(int unused) {
		coverId = -1;
		coverResId = -1;
		coverOptionResId = -1;
		// dashLineColor stays 0 and coverName stays null.
		titleColor = -1;
		infoTextColor = -1;
	}

	@Override
	public int getId() {
		return coverId;
	}

	@Override
	public String getName() {
		return coverName;
	}

	@Override
	public int getOptionResId() {
		return coverOptionResId;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("BookCover [")
			.append("coverResId=")
			.append(coverResId)
			.append(", coverOptionResId=")
			.append(coverOptionResId)
			.append(", titleColor=")
			.append(titleColor)
			.append(", infoTextColor=")
			.append(infoTextColor)
			.append("");
		return builder.toString();
	}
}
