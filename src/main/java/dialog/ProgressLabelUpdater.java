package dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renreria.bamboopapertab.R;

import java.text.NumberFormat;

/**
 * Progress dialog of the library: a message, a horizontal bar and a percent label. Message,
 * indeterminate mode and progress given before the dialog is built are applied when it is.
 */
public class ProgressLabelUpdater extends AlertDialog {
    public ProgressBar progressBar;
    public TextView messageView;
    public TextView valueLabel;
    public NumberFormat valueFormat = NumberFormat.getPercentInstance();
    public CharSequence message;
    public boolean indeterminate;
    public int progress;

    public ProgressLabelUpdater(Context context) {
        super(context);
    }

    /**
     * The progress style: 0 is a bar without a known end, any other value a bar with its percent.
     */
    public void setLayoutId(int layoutId) {
        indeterminate = layoutId == 0;
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_progress_label, null);
        progressBar = view.findViewById(R.id.progress_label_bar);
        messageView = view.findViewById(R.id.progress_label_message);
        valueLabel = view.findViewById(R.id.progress_label_value);
        progressBar.setIndeterminate(indeterminate);
        messageView.setText(message);
        setView(view);
        super.onCreate(savedInstanceState);
        setProgress(progress);
    }

    public void setProgress(int value) {
        progress = value;
        if (progressBar != null) {
            progressBar.setProgress(value);
            valueLabel.setText(valueFormat.format((double) value / progressBar.getMax()));
        }
    }
}
