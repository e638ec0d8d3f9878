package com.renreria.bamboopapertab.view;

import com.renreria.bamboopapertab.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.renreria.bamboopapertab.controller.BookPreviewController;

import java.text.Bidi;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.DuplicateNames;

/**
 * Book title editor that draws dashed underlines while editing and keeps the title within
 * maxTitleLines. It hands finished titles to a BookPreviewController.TitleChangeHandler.
 */
public class BookTitleView extends AppCompatEditText
{
	public interface TitleChangesListener
	{
		void fitTitle(BookTitleView titleView, String title);
	}

	/**
	 * When set, finishEditing keeps an empty title instead of generating a default name.
	 */
	public boolean orientationChanged;

	public boolean editInPreference;

	/**
	 * Backs isInEditMode. It is set by beginEditing and setInEditMode and cleared by
	 * finishEditing.
	 */
	public boolean editModeActive;

	public final Rect lineBounds = new Rect();

	public Paint dashPaint;

	public float underlineOffset;

	public int dashLineColor;

	public int maxTitleLines;

	public final Path underlinePath = new Path();

	public String lastTitle;

	public TitleChangesListener titleChangesListener;

    //Flag to show if the next text change should be treated as a paste operation
    public boolean pastePending;

	/**
	 * This constructor reads no attributes, so dashPaint stays null and no underlines are drawn.
	 * maxTitleLines stays 0 until setMaxTitleLines is called.
	 */
	public BookTitleView(Context context)
	{
		super(context);
        // Cleans every edit in a fixed order: strip symbol characters, then emoticon-like pairs,
        // then punctuation behind the cursor for multi-character edits in edit mode. It then
        // normalizes pastes and shortens the text until it fits in maxTitleLines.
        addTextChangedListener(new TextWatcher()
        {
            // Group 1 is the digit run that ends the text after at least one non-digit. "Notes 12"
            // gives "12"; an all-digit text gives no match.
            final Pattern trailingNumber = Pattern.compile("[^0-9]+([0-9]+)$");
            //For the backspace and selection logic
            int selectionBefore;
            int changeCount;
            CharSequence replacedText;
            int changeStart;

            //Difference between inserted and removed characters
            int lengthDelta;


            // Matches eye, optional '-', mouth, e.g. ":-)" or ";P".
            final Pattern emoticonPrefix = Pattern.compile("[@|:;<>]-?[ODPBSS3()\\@*!$'//|]");
            // Matches the mirrored order, e.g. "(-:" or "D:".
            final Pattern emoticonSuffix = Pattern.compile("[ODPBSS3()\\@*!$'//|]-?[@|:;<>]");
            final Pattern blankSpace = Pattern.compile("(\\s+)");

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //Backspace handler use
                //This will allow to replace deleted characters when deleting characters after exceeding the maximum lines
                replacedText = s.subSequence(start, start + count);
                // Used only by the leading-newline branch below to put the cursor back.
                selectionBefore = getSelectionEnd();
                changeStart = start;
                if (getLineCount() > getMaxTitleLines()) {
                    // Text that already exceeded the limit before this change is never restored by
                    // the single-character branch.
                    replacedText = null;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //Backspace handler use
                changeCount = count;

                // Positive for net insertions; pasting "abc" over one selected character gives 2.
                lengthDelta = count - before;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Detached while s is edited so the deletions and setText calls below don't
                // re-enter this watcher. Every path must reach the re-add at the end.
                removeTextChangedListener(this);

                //====== Remove private-use characters and symbols ======
                for (int index = 0; index < s.length(); ++index)
                {
                    int type = Character.getType(s.charAt(index));
                    boolean strip = false;
                    switch (type)
                    {
                        case Character.PRIVATE_USE:
                        case Character.OTHER_SYMBOL:
                            strip = true;
                            break;
                    }

                    if (strip)
                    {
                        s.delete(index, index + 1);
                        // Re-checks this index, which now holds the following character.
                        --index;
                    }
                }

                //====== Remove "emoticons" ======
                Matcher emoticonPrefixMatch = emoticonPrefix.matcher(s);
                Matcher emoticonSuffixMatch = emoticonSuffix.matcher(s);

                while (emoticonPrefixMatch.find())
                {
                    String emoticon = emoticonPrefixMatch.group();
                    // Deletes the last occurrence of the matched text, which can lie after the
                    // match itself.
                    int position = s.toString().lastIndexOf(emoticon);

                    s.delete(position, position + emoticon.length());
                    setText(s);
                    setSelection(s.length());
                }

                while (emoticonSuffixMatch.find())
                {
                    String emoticon = emoticonSuffixMatch.group();
                    int position = s.toString().lastIndexOf(emoticon);

                    // An earlier deletion can have removed the matched text.
                    if (position < 0)
                    {
                        continue;
                    }

                    s.delete(position, position + emoticon.length());
                    setText(s);
                    setSelection(s.length());
                }



                String newTextToInsert = null;
                // Walks back lengthDelta positions from the cursor, removing characters that are
                // neither letter, digit nor whitespace. The position moves back each step, deleted
                // or not. Inserting "a!b" into "xy" with the cursor at 5 checks 'b', '!', 'a' and
                // leaves "xyab".
                if (lengthDelta > 1 && isInEditMode())
                {
                    int selectionEnd = getSelectionEnd();
                    for (int i = lengthDelta; i > 0; --i)
                    {
                        if (selectionEnd > 0)
                        {
                            final int deletionPoint = selectionEnd - 1;
                            if (!Character.isLetterOrDigit(s.charAt(deletionPoint)) && !Character.isWhitespace(s.charAt(deletionPoint)))
                            {
                                // Remove a character that is neither a letter, a digit nor whitespace
                                s.delete(deletionPoint, selectionEnd);
                            }
                        }
                        // Move deletion point to the previous character
                        --selectionEnd;
                    }
                }

                //====== Normalize pasted text ======
                if (lengthDelta > 1 && pastePending) {

	                // Applies the same steps as normalizeWhitespace. pastePending is cleared only
	                // here, so a paste adding at most one character leaves it set for the next
	                // multi-character insertion.
	                newTextToInsert = s.toString().trim()
	                                   .replaceAll("[\\s&&[^\\n]]+", " ")
	                                   .replaceAll("(?m)^\\s|\\s$", "")
	                                   .replaceAll("\\n+", "\n")
	                                   .replaceAll("^\n|\n$", "");
	
	
	                // Replaces the whole content and moves the cursor to the end.
	                s.clear();
	                s.append(newTextToInsert);
	
	                setText(s);
	                setSelection(s.length());
                    pastePending = false;
                }

                //====== Detect a trailing number ======
                String sp = s.toString();
                Matcher matcher = trailingNumber.matcher(s);

                String number = null;
                // The $ anchor admits only a match that ends the text.
                while (matcher.find())
                {
                    number = matcher.group(1);
                }

                boolean hasTrailingNumber = false;
                if (number != null)
                {
                    int index = sp.lastIndexOf(number);

                    if (index > 0)
                    {
                        // The number must end the text.
                        int endIndex = index + number.length();
                        hasTrailingNumber = (sp.length() == endIndex);
                    }
                }

                //====== Break lines ======
                while (getLineCount() > getMaxTitleLines())
                {
                    //If the text starts with a line break, remove it
                    if (s.charAt(0) == '\n') {
                        s.delete(0, 1);

                        //Restore the cursor position from before the change
                        int sb = this.selectionBefore;
                        if (selectionBefore <= s.length() && selectionBefore != 0) {
                            setSelection(sb);
                        }

                        continue;
                    }


                    // Each pass shortens the text by one character, or restores the replaced text,
                    // until it fits. This branch trims a title that ends in a number from before
                    // the number. It applies only to multi-character changes made while the view
                    // is not focusable, as after finishEditing.
                    if (changeCount > 1 && hasTrailingNumber && !isFocusable())
                    {
                        // Adjust the trailing number.
                        final int numberSize = number.length();
                        // Removes the character two before the number, keeping the separator and
                        // the number: "Long title 2" loses 'e' and becomes "Long titl 2".
                        int index = s.length() - numberSize - 2;
                        if (index < 0)
                            index = 0;

                        s.delete(index, index + 1);

                        // Remove whitespace before the trailing number, if present.
                        index = s.length() - numberSize - 2;
                        // Drops a space left two before the number, but never one in the first two
                        // positions.
                        if (index > 1 && s.charAt(index) == ' ')
                            s.delete(index, index + 1);

                        setText(s);
                        setSelection(s.length());
                    }
                    else if (getSelectionEnd() < s.length() && isInEditMode())
                    {
                        int selectionEnd = getSelectionEnd();
                        if (selectionEnd > 0)
                        {
                            // Removes the character before the cursor, then moves the cursor to
                            // the end.
                            s.delete(selectionEnd - 1, selectionEnd);
	                    }
                        else
                        {
                            s.delete(0, 1);
	                    }
                        setSelection(s.length());
	                }
                    else if (this.changeCount == 1 && this.replacedText != null)
                    {
                        //Restore the replaced text when a single-character change exceeds the maximum lines
                        s.replace(changeStart, changeStart + changeCount, this.replacedText);

                        setText(s);
                        setSelection(s.length());
                }
                else
                {
                        // Fallback: drop the last character.
                        s.delete(s .length() - 1, s.length());

                        setText(s);
                        setSelection(s.length());
                    }
                }


                // Gravity is recomputed only once the text is final.
                updateGravity(s.toString());
                addTextChangedListener(this);
                }
        });
    }

	public BookTitleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        // This watcher is identical to the one in BookTitleView(Context); a change to one must be
        // made in both.
        addTextChangedListener(new TextWatcher()
        {
            final Pattern trailingNumber = Pattern.compile("[^0-9]+([0-9]+)$");
            //For the backspace and selection logic
            int selectionBefore;
            int changeCount;
            CharSequence replacedText;
            int changeStart;

            //Difference between inserted and removed characters
            int lengthDelta;


            final Pattern emoticonPrefix = Pattern.compile("[@|:;<>]-?[ODPBSS3()\\@*!$'//|]");
            final Pattern emoticonSuffix = Pattern.compile("[ODPBSS3()\\@*!$'//|]-?[@|:;<>]");
            final Pattern blankSpace = Pattern.compile("(\\s+)");

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                //Backspace handler use
                //This will allow to replace deleted characters when deleting characters after exceeding the maximum lines
                replacedText = s.subSequence(start, start + count);
                selectionBefore = getSelectionEnd();
                changeStart = start;
                if (getLineCount() > getMaxTitleLines()) {
                    replacedText = null;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                //Backspace handler use
                changeCount = count;

                lengthDelta = count - before;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                removeTextChangedListener(this);

                //====== Remove private-use characters and symbols ======
                for (int index = 0; index < s.length(); ++index)
                {
                    int type = Character.getType(s.charAt(index));
                    boolean strip = false;
                    switch (type)
                    {
                        case Character.PRIVATE_USE:
                        case Character.OTHER_SYMBOL:
                            strip = true;
                            break;
                    }

                    if (strip)
                    {
                        s.delete(index, index + 1);
                        --index;
                    }
                }

                //====== Remove "emoticons" ======
                Matcher emoticonPrefixMatch = emoticonPrefix.matcher(s);
                Matcher emoticonSuffixMatch = emoticonSuffix.matcher(s);

                while (emoticonPrefixMatch.find())
                {
                    String emoticon = emoticonPrefixMatch.group();
                    int position = s.toString().lastIndexOf(emoticon);

                    s.delete(position, position + emoticon.length());
                    setText(s);
                    setSelection(s.length());
                }

                while (emoticonSuffixMatch.find())
                {
                    String emoticon = emoticonSuffixMatch.group();
                    int position = s.toString().lastIndexOf(emoticon);

                    if (position < 0)
                    {
                        continue;
                    }

                    s.delete(position, position + emoticon.length());
                    setText(s);
                    setSelection(s.length());
                }



                String newTextToInsert = null;
                if (lengthDelta > 1 && isInEditMode())
                {
                    int selectionEnd = getSelectionEnd();
                    for (int i = lengthDelta; i > 0; --i)
                    {
                        if (selectionEnd > 0)
                        {
                            final int deletionPoint = selectionEnd - 1;
                            if (!Character.isLetterOrDigit(s.charAt(deletionPoint)) && !Character.isWhitespace(s.charAt(deletionPoint)))
                            {
                                // Remove a character that is neither a letter, a digit nor whitespace
                                s.delete(deletionPoint, selectionEnd);
                            }
                        }
                        // Move deletion point to the previous character
                        --selectionEnd;
                    }
                }

                //====== Normalize pasted text ======
                if (lengthDelta > 1 && pastePending) {

	                newTextToInsert = s.toString().trim()
	                                   .replaceAll("[\\s&&[^\\n]]+", " ")
	                                   .replaceAll("(?m)^\\s|\\s$", "")
	                                   .replaceAll("\\n+", "\n")
	                                   .replaceAll("^\n|\n$", "");


	                s.clear();
	                s.append(newTextToInsert);
	
	                setText(s);
	                setSelection(s.length());
                    pastePending = false;
                }

                //====== Detect a trailing number ======
                String sp = s.toString();
                Matcher matcher = trailingNumber.matcher(s);

                String number = null;
                while (matcher.find())
                {
                    number = matcher.group(1);
                }

                boolean hasTrailingNumber = false;
                if (number != null)
                {
                    int index = sp.lastIndexOf(number);

                    if (index > 0)
                    {
                        // The number must end the text.
                        int endIndex = index + number.length();
                        hasTrailingNumber = (sp.length() == endIndex);
                    }
                }

                //====== Break lines ======
                while (getLineCount() > getMaxTitleLines())
                {
                    //If the text starts with a line break, remove it
                    if (s.charAt(0) == '\n') {
                        s.delete(0, 1);

                        //Restore the cursor position from before the change
                        int sb = this.selectionBefore;
                        if (selectionBefore <= s.length() && selectionBefore != 0) {
                            setSelection(sb);
                        }

                        continue;
                    }


                    if (changeCount > 1 && hasTrailingNumber && !isFocusable())
                    {
                        // Adjust the trailing number.
                        final int numberSize = number.length();
                        int index = s.length() - numberSize - 2;
                        if (index < 0)
                            index = 0;

                        s.delete(index, index + 1);

                        // Remove whitespace before the trailing number, if present.
                        index = s.length() - numberSize - 2;
                        if (index > 1 && s.charAt(index) == ' ')
                            s.delete(index, index + 1);

                        setText(s);
                        setSelection(s.length());
                    }
                    else if (getSelectionEnd() < s.length() && isInEditMode())
                    {
                        int selectionEnd = getSelectionEnd();
                        if (selectionEnd > 0)
                        {
                            s.delete(selectionEnd - 1, selectionEnd);
	                    }
                        else
                        {
                            s.delete(0, 1);
	                    }
                        setSelection(s.length());
	                }
                    else if (this.changeCount == 1 && this.replacedText != null)
                    {
                        //Restore the replaced text when a single-character change exceeds the maximum lines
                        s.replace(changeStart, changeStart + changeCount, this.replacedText);

                        setText(s);
                        setSelection(s.length());
                }
                else
                {
                        s.delete(s .length() - 1, s.length());

                        setText(s);
                        setSelection(s.length());
                    }
                }


                updateGravity(s.toString());
                addTextChangedListener(this);
                }
        });

		// Index 4 sets maxTitleLines (default 2) and index 3 the underline offset from each
		// baseline. Indices 1, 0 and 2 give the dash length, gap and phase.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BookTitleView, 0, 0);

		try
		{
			setMaxTitleLines(a.getInt(4, 2));
			underlineOffset = a.getDimension(3, 0.0f);

			// dashLineColor is still 0 (transparent) here, so dashes stay invisible until
			// setDashLineColor is called.
			int color = getDashLineColor();
			float width = a.getDimension(1, 0.0f);
			float gap = a.getDimension(0, 0.0f);
			float offset = a.getDimension(2, 0.0f);

			dashPaint = new Paint();
			dashPaint.setStyle(Paint.Style.STROKE);
			dashPaint.setPathEffect(new DashPathEffect(new float[]{ width, gap }, offset));
			dashPaint.setColor(color);
		}
		finally
		{
			// Recycled in finally so the TypedArray is returned even if reading throws.
			a.recycle();
		}

	}

    /**
     * Normalizes the whitespace of the given text: trims it, collapses runs of
     * whitespace other than newlines into a single space, removes a whitespace
     * character at the start or end of a line, collapses repeated newlines and
     * removes a leading or trailing newline.
     *
     * @param inputData Text data that needs whitespace normalization.
     * @return Normalized text data.
     */
    public static String normalizeWhitespace(CharSequence inputData)
    {
        // For example, "  a\t\tb  " becomes "a b".
        return inputData.toString()
                        .trim()
                        .replaceAll("[\\s&&[^\\n]]+", " ")
                        .replaceAll("(?m)^\\s|\\s$", "")
                        .replaceAll("\\n+", "\n")
                        .replaceAll("^\n|\n$", "");
	}

	public final void beginEditing()
	{
		Editable text = getEditableText();
		// Saved before the listener check, so finishEditing always has a title to compare with.
		// Without a listener the view never enters edit mode.
		lastTitle = text.toString().trim();

		// If there isn't a listener to receive text updates, then don't enter editing mode.
		if (titleChangesListener == null)
		{
			return;
		}

		editModeActive = true;
		updateGravity(lastTitle);

		// Move the cursor to the end.
		if (lastTitle.length() > 0)
		{
			setSelection(lastTitle.length());
		}

		// The keyboard is shown only when editInPreference is false.
		if (!editInPreference)
		{
			InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(this, 0);
		}
	}

	public final void finishEditing()
	{
        // Clearing focusability first lets the watcher's trailing-number trimming apply to the
        // setText calls below.
        setFocusable(false);
        setFocusableInTouchMode(false);

        Editable text = getEditableText();
        String newTitle = text.toString().trim();

        // Clear the listener and restore the title text if the title has not changed.
        if (!newTitle.equals(lastTitle) || newTitle.equals(""))
        {
            // Reached when the title changed or is empty. The listener must be a
            // BookPreviewController.TitleChangeHandler, or the casts below throw
            // ClassCastException.
            if (getTitleChangesListener() != null)
            {
                //Title may or may not be valid, we must always normalize the whitespace
                newTitle = normalizeWhitespace(newTitle);
                // After an orientation change an empty title goes to fitTitle as it is, without a
                // default name.
                if (newTitle.equals("") && !orientationChanged)
                {
                    BookPreviewController.TitleChangeHandler handler = (BookPreviewController.TitleChangeHandler) titleChangesListener;

                    //If the title is empty upon exiting edit mode, replace it with a unique default name
                    String title = handler.libraryCache.getStyle(handler.book.bookId, true).title;
                    // An empty title falls back to the template's title, passed through
                    // makeUniqueNameFromMetadata with this book's id.
                    newTitle = DuplicateNames.makeUniqueNameFromMetadata(handler.persistenceManager, title, handler.book.title);
                    setText(newTitle);
                }

                BookPreviewController.TitleChangeHandler handler = (BookPreviewController.TitleChangeHandler) titleChangesListener;
                handler.fitTitle(this, newTitle);
            }

        }
        else
		{
			// For an unchanged title the listener is cleared before setText, so onTextChanged
			// skips renaming.
			setTitleChangesListener(null);
			setText(newTitle);
		}

		// Hide the keyboard.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		// Leave edit mode.
		editModeActive = false;
		// editModeActive is cleared before this call so right-to-left titles get LEFT|BOTTOM
		// again.
		updateGravity(newTitle);

		// Clear the listener if one was set on entering edit mode, so that
		// click events won't be consumed on re-entering edit mode.
		if (getTitleChangesListener() != null)
		{
			setTitleChangesListener(null);
		}
	}

    /**
     * Base level 1 means the first strong character is right-to-left. Such text gets only BOTTOM
     * while editing and LEFT|BOTTOM otherwise. Empty text leaves gravity unchanged.
     */
    public final void updateGravity (String text)
    {
        if (text.length() > 0)
        {

            Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
            if (bidi.getBaseLevel() == 1 && !editModeActive)
            {
                setGravity(Gravity.LEFT | Gravity.BOTTOM);
            }
            else if (bidi.getBaseLevel() == 1 && editModeActive)
            {
                setGravity(Gravity.BOTTOM);
            }
            else
            {
                setGravity(Gravity.LEFT | Gravity.BOTTOM);
            }
        }
    }


	public int getDashLineColor()
	{
		return dashLineColor;
	}

	public int getMaxTitleLines()
	{
		return maxTitleLines;
	}

    public TitleChangesListener getTitleChangesListener()
	{
		return titleChangesListener;
	}

	/**
	 * Overrides View.isInEditMode to report title editing; the watcher branches on it.
	 */
	@Override
	public final boolean isInEditMode()
	{
		return editModeActive;
	}

	/**
	 * Drops the listener so a detached view keeps no reference to it.
	 */
	@Override
	public final void onDetachedFromWindow()
	{
		if (getTitleChangesListener() != null)
		{
			setTitleChangesListener(null);
		}

		super.onDetachedFromWindow();
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		// Underlines are drawn before super.onDraw so the text paints over them. getLineBounds
		// returns the line's baseline, so underlineOffset is measured from the baseline.
		if (dashPaint != null && isInEditMode())
		{
			int numLines = getLineCount();
			for (int i = 0; i < numLines; ++i)
			{
				int lineTop = getLineBounds(i, lineBounds);

				underlinePath.reset();
				underlinePath.moveTo(lineBounds.left, lineTop + underlineOffset);
				underlinePath.lineTo(lineBounds.right, lineTop + underlineOffset);
				canvas.drawPath(underlinePath, dashPaint);
			}
		}
		super.onDraw(canvas);
	}

	/**
	 * This runs even while the watcher is detached. Outside edit mode with a listener set, the
	 * text is normalized and made unique. setText re-enters this method, and the listener is
	 * cleared and fitTitle runs in the call where the text comes back unchanged.
	 */
	@Override
	public final void onTextChanged(CharSequence inputData, int start, int before, int count)
	{
		if (titleChangesListener != null)
		{
			if (!isInEditMode())
			{
				String text = normalizeWhitespace(inputData);

				// Update the text of the view to ensure that this is a valid name.
                BookPreviewController.TitleChangeHandler handler = (BookPreviewController.TitleChangeHandler) titleChangesListener;
                String newTitle = DuplicateNames.makeUniqueNameFromMetadata(handler.persistenceManager, text, handler.book.title);
				if (!newTitle.equals(inputData.toString()))
				{
					setText(newTitle);
				}
				else
				{
					BookPreviewController.TitleChangeHandler toRemove = (BookPreviewController.TitleChangeHandler) titleChangesListener;
					// Cleared first, since fitTitle's setText re-enters this method
					setTitleChangesListener(null);
					toRemove.fitTitle(this, newTitle);
				}
			}
		}

		super.onTextChanged(inputData, start, before, count);
	}

    @Override
    public final boolean onTextContextMenuItem(int id)
    {
        //If pasting is performed, set pastePending to true so the contents of the
        //clipboard will be treated as a paste operation
        if (id == android.R.id.paste) {
            // Consumed by the watcher only on an insertion of more than one character.
            pastePending = true;
        }

        return super.onTextContextMenuItem(id);
    }

    public void setDashLineColor(int color)
	{
		dashLineColor = color;
		if (dashPaint != null)
		{
			dashPaint.setColor(color);
		}
	}

	public void setEditInPreferance(boolean editInPreference)
	{
		this.editInPreference = editInPreference;
	}

	public void setInEditMode(boolean editing)
	{
		// Sets only the flag. Unlike beginEditing, it doesn't move the cursor, update gravity or
		// show the keyboard.
		editModeActive = editing;
	}

	public void setMaxTitleLines(int maxLines)
	{
		maxTitleLines = maxLines;
	}

	public void setOrientationChanged(boolean changed)
	{
		orientationChanged = changed;
	}

	/**
	 * Keeps gravity in line with every setText, including those from the watcher.
	 */
	@Override
	public final void setText(CharSequence text, BufferType type)
	{
		super.setText(text, type);
		updateGravity(text.toString());
	}

	@Override
	public void setTextColor(int color)
	{
		super.setTextColor(color);
	}

	public void setTitleChangesListener(TitleChangesListener titleChangesListener)
	{
		this.titleChangesListener = titleChangesListener;
	}

}
