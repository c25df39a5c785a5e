/*
 * Shows a title-less note editor, prefilled with text when text is not null. Close dismisses the
 * dialog. Save and delete run the caller's listeners, which can read the text through getNote; the
 * dialog itself does not dismiss on those two buttons.
 */
package com.ralsarix.litpubsharedcode;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class NoteInputDialog extends Dialog {
    /**
     * Kept so the anonymous close listener can dismiss this dialog.
     */
    NoteInputDialog me = this;
    private EditText note;
    public NoteInputDialog(String text, Context activityObject, View.OnClickListener onSave, View.OnClickListener onDelete) {
        super(activityObject);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note_dialog);
        note = (EditText) findViewById(R.id.note);

        if(text != null){
            note.setText(text);
        }

        Button close=(Button)findViewById(R.id.closeButton);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.dismiss();
            }

        });

        Button delete=(Button)findViewById(R.id.deleteButton);
        delete.setOnClickListener(onDelete);

        Button saveButton=(Button)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(onSave);
    }

    public String getNote(){
        return note.getText().toString();
    }
}
