/*
 * Builds the phone view settings page: an on/off row, a pairing button and a forget action, all
 * backed by Prefs and static PhoneServer calls. Turning the view on opens pairing straight away;
 * turning it off stops the server. Pairing needs the preference on, a started server, a network
 * address and a fresh pair code, and it shows a QR dialog whose dismissal clears that code, so a
 * code only works while its dialog is open.
 */
package com.elteren.netmonitor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.netmonitor.OverlayService;
import com.elteren.netmonitor.PhoneServer;
import com.elteren.netmonitor.data.Device;
import com.elteren.netmonitor.data.Prefs;

import java.util.function.Supplier;

/** Settings for the phone view: turning it on or off, pairing by QR code and forgetting paired phones. */
public final class PhoneSettingsUi {

  private final Context ctx;
  private final Ui ui;
  private final SettingsRows rows;
  private final OverlaySettingsUi.Messages messages;

  public PhoneSettingsUi(
      Context ctx, Ui ui, SettingsRows rows, OverlaySettingsUi.Messages messages) {
    this.ctx = ctx;
    this.ui = ui;
    this.rows = rows;
    this.messages = messages;
  }

  public void buildPage(LinearLayout page) {
    rows.onOff(
        page,
        "Phone view",
        "See TV Monitor on another phone or computer on the same Wi-Fi",
        new Supplier<Boolean>() {
          @Override
          public Boolean get() {
            return Prefs.phoneView(ctx);
          }
        },
        new SettingsRows.OnOff() {
          @Override
          public void set(boolean turnOn) {
            setPhoneView(turnOn);
          }
        });

    rows.button(
        page,
        "Pair a phone",
        "Shows a QR code to scan with the phone's camera",
        new Supplier<String>() {
          @Override
          public String get() {
            return "Show QR code";
          }
        },
        new Runnable() {
          @Override
          public void run() {
            showPairing();
          }
        });

    rows.shell(page, "Paired phones", "Disconnects every phone. Each one has to pair again.")
        .addView(
            ui.dangerAction(
                "Forget paired phones…",
                new Runnable() {
                  @Override
                  public void run() {
                    confirmForget();
                  }
                }));

  }

  private void setPhoneView(boolean turnOn) {
    // Returns early when the value is unchanged, so a repeated toggle neither reopens pairing nor
    // stops the server again.
    if (turnOn == Prefs.phoneView(ctx)) return;
    Prefs.setPhoneView(ctx, turnOn);
    // The preference is written before sync, so the service reads the new value.
    OverlayService.sync(ctx);
    if (turnOn) {
      showPairing();
    } else {
      PhoneServer.stop();
      messages.say("Phone view off. Phones can't connect to this " + Device.noun(ctx) + " now.");
    }
  }

  private void showPairing() {
    // Also reached straight from the button, so it checks the preference itself instead of relying
    // on setPhoneView.
    if (!Prefs.phoneView(ctx)) {
      messages.say("Turn Phone view on first.");
      return;
    }
    int port = PhoneServer.start(ctx);
    // A negative return is treated as failure to find a free port, as the message says.
    if (port < 0) {
      messages.say("Couldn't start the phone view: ports 8765-8769 are all in use.");
      return;
    }
    String address = PhoneServer.address(ctx);
    if (address == null) {
      messages.say("This " + Device.noun(ctx) + " isn't on Wi-Fi or a cable network, so a phone can't reach it.");
      return;
    }
    // The code is created before pairUrl and cleared again if no URL comes back, so no code stays
    // active without a dialog to end it.
    String code = PhoneServer.newPairCode();
    String url = PhoneServer.pairUrl(ctx);
    if (url == null) {
      PhoneServer.clearPairCode();
      messages.say("Couldn't make a pairing code. Try again.");
      return;
    }

    // The same pixel size is used for the QR bitmap and its view, so the image is not rescaled.
    int px = ui.dp(250);
    // In compact mode the QR code sits above the text; otherwise the text sits to its right, and
    // the text column's padding switches between top and left to match.
    LinearLayout body = ui.compact ? ui.column() : ui.row();
    body.setGravity(Gravity.CENTER_VERTICAL);
    body.setPadding(ui.dp(28), ui.dp(24), ui.dp(28), ui.dp(8));
    body.setBackgroundColor(Ui.CARD);

    ImageView qrView = new ImageView(ctx);
    qrView.setImageBitmap(PhoneServer.qrBitmap(url, px));
    body.addView(qrView, new LinearLayout.LayoutParams(px, px));

    LinearLayout right = ui.column();
    right.setPadding(ui.compact ? 0 : ui.dp(28), ui.compact ? ui.dp(16) : 0, 0, 0);
    right.addView(ui.text("Scan with your phone's camera", 20, Ui.TEXT, true));
    TextView steps =
        ui.text(
            "Use a phone on the same Wi-Fi as this " + Device.noun(ctx) + " and open the link. No code to type.",
            14,
            Ui.TEXT2,
            false);
    steps.setPadding(0, ui.dp(8), 0, 0);
    steps.setLineSpacing(0, 1.15f);
    right.addView(steps);

    TextView fallback = ui.text("CAN'T SCAN?", 12, Ui.MUTED, true);
    fallback.setPadding(0, ui.dp(16), 0, 0);
    right.addView(fallback);

    TextView how =
        ui.text("Type this address into the phone's browser, then enter the code:", 13, Ui.TEXT2, false);
    how.setPadding(0, ui.dp(4), 0, 0);
    right.addView(how);

    TextView link = ui.text(address, 17, Ui.ACCENT, true);
    link.setPadding(0, ui.dp(6), 0, 0);
    right.addView(link);

    // Splits the code after its third character for reading, e.g. "123456" shows as "123 456";
    // substring needs the code to have at least three characters.
    TextView codeView = ui.text(code.substring(0, 3) + " " + code.substring(3), 28, Ui.WARN, true);
    codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    right.addView(codeView);

    TextView note =
        ui.text("Both stop working when this screen closes. Phones stay paired.", 12, Ui.MUTED, false);
    note.setPadding(0, ui.dp(8), 0, 0);
    right.addView(note);

    // Beside the QR view, zero width with weight 1 lets the text column take whatever width the
    // fixed-size QR view leaves; below it in compact mode, the column takes the full width.
    body.addView(right, ui.compact ? ui.below(0)
        : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    AlertDialog dialog =
        new AlertDialog.Builder(ctx, Ui.DIALOG)
            .setView(body)
            .setPositiveButton("Done", null)
            .create();
    dialog.setOnDismissListener(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface d) {
            // Runs on every dismissal, including the back key, so both the QR link and the typed
            // code stop working while phones already paired remain.
            PhoneServer.clearPairCode();
          }
        });
    dialog.show();
    messages.say("Phone view is on at " + address + ". Only paired phones can see it.");
  }

  private void confirmForget() {
    AlertDialog dialog =
        new AlertDialog.Builder(ctx, Ui.DIALOG)
            .setTitle("Forget paired phones?")
            .setMessage(
                "Every phone that has been paired will be disconnected and will "
                    + "need to pair again.")
            .setPositiveButton(
                "Yes, forget them",
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface d, int which) {
                    // Reached only from the positive button; Cancel or closing the dialog changes
                    // nothing.
                    PhoneServer.forgetPhones(ctx);
                    messages.say("Done. No phones are paired now.");
                  }
                })
            .setNegativeButton("Cancel", null)
            .create();
    // Dialog buttons exist only after show(), so focus can only be moved after this call.
    dialog.show();
    // Safe default: Enter should not delete trusted pairings.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
  }

}
