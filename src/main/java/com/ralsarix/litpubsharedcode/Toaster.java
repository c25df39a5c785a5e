/*
 * Shows a message as a toast in the given context, for a short or a long time, right after
 * building it.
 */
package com.ralsarix.litpubsharedcode;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    public static void Show(String msg,Context context){

        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();

    }
    public static void ShowLong(String msg,Context context){
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }
}
