/*
 * Shows a dialog for choosing an RGB colour through three seek bars or a hex field, with a rounded
 * preview swatch. The constructor stores the starting channels and the caller's OK and set-default
 * listeners. show() inflates the layout and assigns the view fields, so it must run before any
 * other method that touches views. Seek bar moves and applied hex text both update red, green and
 * blue, then repaint the swatch and refresh the labels, and the getters expose the result.
 */
package com.meldatia.app.bluef;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class ColorPicker implements SeekBar.OnSeekBarChangeListener {

    public Activity context;
    private int red, green, blue;
    View colorView;
    SeekBar redSeekBar, greenSeekBar, blueSeekBar;
    private TextView txtRGB;
    EditText txtHex;
    Rect thumbRect;
    int seekBarLeft;
    private DialogInterface.OnClickListener onPositiveButtonClick, onNeutralButtonClick;
    private View base;

    // Constructor
    public ColorPicker(Activity activity, int r, int g, int b,
                       DialogInterface.OnClickListener ok, DialogInterface.OnClickListener def) {
        context = activity;

        // Out-of-range values fall back to 0 rather than to the nearest bound, so 300 and -1 both
        // give 0.
        if (r>=0 && r<=255) {
            red = r;
        } else {
            red = 0x00;
        }

        if (g>=0 && g<=255) {
            green = g;
        } else {
            green = 0x00;
        }

        if (b>=0 && b<=255) {
            blue = b;
        } else {
            blue = 0x00;
        }

        onPositiveButtonClick = ok;
        onNeutralButtonClick = def;
    }

    void showKB(View v) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    void hideKB(View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Example: 255, 128, 0 shows FF8000 in the hex field and (255, 128, 0) with each number
     * tinted.
     */
    private void updateDisplayText() {
        txtHex.setText(String.format("%02x%02x%02x", red, green, blue)
                .toUpperCase(Locale.US));
        txtRGB.setText(Html.fromHtml(" (<font color='#990000'>"
                + red + "</font>, " + "<font color='#00cc00'>"
                + green + "</font>, "
                + "<font color='#0099ff'>"
                + blue + "</font>)"));
    }

    /**
     * Rewriting the field from the channels drops any unapplied text before the field is disabled.
     */
    void lockEdit() {
        updateDisplayText();
        txtHex.setEnabled(false);
        hideKB(txtHex);
    }

    private void updateColorView(String hex) {
        if (hex.isEmpty()) {
            lockEdit();
        } else {
            // pad short input with zeros to six hex digits
            int color = (int) Long.parseLong((hex + "00000").substring(0,6), 16);
            // Only six characters count: "ABC" becomes "ABC000", giving red 171, green 192 and
            // blue 0, and "1234567" is cut to "123456".
            red = (color >> 16) & 0xFF;
            green = (color >> 8) & 0xFF;
            blue = (color >> 0) & 0xFF;
            Common.roundCorners(colorView, Color.rgb(red, green, blue));

            // A bar whose value changes calls onProgressChanged, which writes the same value back
            // and repaints, keeping bars, swatch and labels in step.
            redSeekBar.setProgress(red);
            greenSeekBar.setProgress(green);
            blueSeekBar.setProgress(blue);

            updateDisplayText();
            lockEdit();
        }
    }

    public void show() {
        base = View.inflate(context, R.layout.color_picker, null);

        // Cancel has no listener and only closes the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.filter)
                .setTitle(R.string.custom_filter_color)
                .setView(base)
                .setPositiveButton(android.R.string.ok, onPositiveButtonClick)
                .setNeutralButton(R.string.set_default, onNeutralButtonClick)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // These are assigned before the listeners are attached, because onProgressChanged paints
        // colorView and writes both labels.
        colorView = base.findViewById(R.id.colorView);
        redSeekBar = base.findViewById(R.id.redSeekBar);
        greenSeekBar = base.findViewById(R.id.greenSeekBar);
        blueSeekBar = base.findViewById(R.id.blueSeekBar);
        txtHex = base.findViewById(R.id.txtHex);
        txtRGB = base.findViewById(R.id.txtRGB);

        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);

        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);

        // clickGuard covers the hex field. The first tap removes it, enables the field, installs
        // the editor handler and opens the keyboard with the text selected, so typing replaces it.
        final View clickGuard = base.findViewById(R.id.clickGuard);

        clickGuard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickGuard.setVisibility(View.GONE);
                txtHex.setEnabled(true);
                txtHex.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Any editor action, such as done, applies the text; returning true marks
                        // the action handled.
                        updateColorView(v.getText().toString());
                        return true;
                    }
                });

                txtHex.requestFocus();
                txtHex.selectAll();
                showKB(txtHex);
            }
        });

        Common.roundCorners(colorView, Color.rgb(red, green, blue));
        updateDisplayText();
        // fitButtons sets a show listener, so it has to run before dialog.show().
        Common.fitButtons(dialog);
        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // fromUser is ignored, so programmatic setProgress calls update the channels too.
        if (seekBar.getId() == R.id.redSeekBar) {
            red = progress;
        } else if (seekBar.getId() == R.id.greenSeekBar) {
            green = progress;
        } else if (seekBar.getId() == R.id.blueSeekBar) {
            blue = progress;
        }
        Common.roundCorners(colorView, Color.rgb(red, green, blue));
        updateDisplayText();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getColor() {
        return Color.rgb(red, green, blue);
    }

    /**
     * Lower-case with a leading '#', unlike the display text: 255, 128, 0 gives "#ff8000".
     */
    public String getHexColor() {
        return "#" + String.format("%02x%02x%02x", red, green, blue);
    }
}
