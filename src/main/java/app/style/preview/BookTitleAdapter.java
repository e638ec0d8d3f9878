/*
 * Binds notebooks to editable title rows in a list. When the title typed into a row differs from
 * the stored one, getView makes the name unique against the library's books and saves the notebook
 * through the controller. onTouch switches the editor's focusability, so a touch on a row doesn't
 * start editing until the selected editor itself is tapped.
 */
package app.style.preview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.LibraryController;

import app.adapter.ObservableListAdapter;
import app.billing.ListenerAdapter;
import app.device.DuplicateNames;
import app.ink.Notebook;
import app.preview.BookItemRenderer;
import observable.ObservableArrayList;

public final class BookTitleAdapter extends ObservableListAdapter<Notebook> implements View.OnTouchListener {
    public View.OnFocusChangeListener focusListener;
    public TitleEditCallback callback;
    public BookItemRenderer editorFactory;

    public BookTitleAdapter(Context context, ObservableArrayList items) {
        super(context, items);
        this.editorFactory = new BookItemRenderer(context);
    }

    @Override
    public final long getItemId(int position) {
        return ((Notebook) getItem(position)).id;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        System.currentTimeMillis();
        Notebook nb = (Notebook) getItem(position);
        convertView = this.editorFactory.bindBookItem(parent.getContext(), nb, convertView);
        // The row keeps its title editor under a keyed tag, which the later setTag(nb.title)
        // doesn't replace.
        TextView textView = (TextView) convertView.getTag(R.id.book_title_editable_title);
        String newTitle = textView.getEditableText().toString().trim();
        // Line breaks in the stored title become spaces so that it compares with single-line
        // editor text.
        String oldTitle = nb.title.replace('\n', ' ');
        if (this.callback != null && !newTitle.equals(oldTitle)) {
            // callback must be a LibraryController.TitleEditHandler, or this cast throws.
            LibraryController.TitleEditHandler callback = (LibraryController.TitleEditHandler) this.callback;
            String checkedTitle = DuplicateNames.makeUniqueName(callback.controller.bookCollection, newTitle, nb.title);
            boolean isDuplicate;
            // Writes the unique name into the editor and rereads it until the trimmed text equals
            // the unique name. isDuplicate is set only if the text was replaced at least once, and
            // only then is the notebook renamed and saved.
            for (isDuplicate = false; !checkedTitle.equals(newTitle); isDuplicate = true) {
                textView.setText(checkedTitle);
                newTitle = textView.getEditableText().toString().trim();
                checkedTitle = DuplicateNames.makeUniqueName(callback.controller.bookCollection, newTitle, nb.title);
            }

            if (isDuplicate) {
                nb.title = newTitle;
                callback.controller.dataPersistence.saveBookAsync(nb, new ListenerAdapter(callback, 2));
            }
        }

        if (this.focusListener != null) {
            textView.setOnFocusChangeListener(this.focusListener);
        }

        textView.setOnTouchListener(this);
        convertView.setOnTouchListener(this);
        convertView.setTag(nb.title);
        return convertView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Lifting a finger on the selected editor makes it editable. A touch on any other view
        // with focusable children makes the editor unfocusable and consumes the event.
        if (view instanceof EditText && view.isSelected() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            EditText editText = (EditText) view;
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        } else if (view.hasFocusable()) {
            EditText editText = (EditText) view.getTag(R.id.book_title_editable_title);
            if (editText != null) {
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
            }
            return true;
        }

        return false;
    }

    public interface TitleEditCallback {

    }
}
