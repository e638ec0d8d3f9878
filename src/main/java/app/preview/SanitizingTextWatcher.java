/*
 * Cleans an edit text's content after each change. It removes private-use and other-symbol
 * characters, then text matching two short emoticon patterns. When more than one character was
 * added at once, it also strips punctuation before the cursor and normalises whitespace. It
 * detaches itself while editing, so its own changes do not re-enter it, and reattaches afterwards.
 */
package app.preview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.Bidi;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SanitizingTextWatcher implements TextWatcher {
    public final Pattern leadingEmoticon;
    public final Pattern trailingEmoticon;
    public int changeCount;
    public EditText editText;

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Net growth of this change, e.g. pasting 3 characters over 1 selected gives 2; values
        // above 1 trigger the paste cleanup steps below.
        this.changeCount = count - before;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Detached so the deletions and setText calls below don't call back into this method; it
        // is reattached at the end.
        this.editText.removeTextChangedListener((TextWatcher) this);
        // Drop private-use characters and other symbols such as emoji
        for (int index = 0; index < editable.length(); index++) {
            int type = Character.getType(editable.charAt(index));
            if (type == 18 || type == 28) {
                editable.delete(index, index + 1);
                // Steps back because the deletion shifts the next character into this index.
                index--;
            }
        }
        Matcher matcher = this.leadingEmoticon.matcher((CharSequence) editable);
        Matcher matcher2 = this.trailingEmoticon.matcher((CharSequence) editable);
        // Each match is removed at its last occurrence in the text, and the field is reset with
        // the cursor at the end.
        while (matcher.find()) {
            String group = matcher.group();
            int lastIndexOf = editable.toString().lastIndexOf(group);
            editable.delete(lastIndexOf, group.length() + lastIndexOf);
            this.editText.setText(editable);
            this.editText.setSelection(editable.length());
        }
        while (matcher2.find()) {
            String group2 = matcher2.group();
            int lastIndexOf2 = editable.toString().lastIndexOf(group2);
            if (lastIndexOf2 >= 0) {
                editable.delete(lastIndexOf2, group2.length() + lastIndexOf2);
                this.editText.setText(editable);
                this.editText.setSelection(editable.length());
            }
        }
        // Walks back from the cursor over changeCount characters and deletes any that is neither a
        // letter, a digit nor whitespace, e.g. pasting "hi!" into an empty field removes the '!'
        // and keeps "hi".
        if (this.changeCount > 1) {
            int selectionEnd = this.editText.getSelectionEnd();
            int i = this.changeCount;
            while (i > 0) {
                if (selectionEnd > 0 && !Character.isLetterOrDigit(editable.charAt(selectionEnd - 1)) && !Character.isWhitespace(editable.charAt(selectionEnd - 1))) {
                    editable.delete(selectionEnd - 1, selectionEnd);
                }
                i--;
                selectionEnd--;
            }
        }
        if (this.changeCount > 1) {
            // Trims the text, collapses runs of non-newline whitespace to one space, drops
            // whitespace at line edges and collapses newline runs, e.g. "  hello    world "
            // becomes "hello world".
            String replaceAll = editable.toString().trim().replaceAll("[\\s&&[^\\n]]+", " ").replaceAll("(?m)^\\s|\\s$", "").replaceAll("\\n+", "\n").replaceAll("^\n|\n$", "");
            editable.clear();
            editable.append(replaceAll);
            this.editText.setText(editable);
            this.editText.setSelection(editable.length());
        }
        if (editable.toString().length() > 0) {
            // Flag -2 is Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT; base level 1 means the text
            // resolved right-to-left, and gravity 3 is Gravity.LEFT.
            if (new Bidi(editable.toString(), -2).getBaseLevel() == 1) {
                this.editText.setGravity(3);
            }
        }
        this.editText.addTextChangedListener((TextWatcher) this);
    }

    public SanitizingTextWatcher(EditText editText) {
        super();
        this.editText = editText;
        // Leading pattern: one of @|:;<>, an optional hyphen, then one character from the second
        // class, e.g. ":-)"; the trailing pattern is the mirror, e.g. "(-:".
        this.leadingEmoticon = Pattern.compile("[@|:;<>]-?[ODPBSS3()\\@*!$'//|]");
        this.trailingEmoticon = Pattern.compile("[ODPBSS3()\\@*!$'//|]-?[@|:;<>]");
    }
}
