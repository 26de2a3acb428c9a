/*
 * Carries out platform requests that the game sends as numbered messages: opening system settings
 * or a web address, fetching and submitting high scores through background tasks, showing alert
 * dialogs, checking for, reading and writing text files, vibrating, ending the process and
 * requesting news. handleMessage picks the work by message id and casts msgData to the payload
 * type of that message. Several cases write their results back into that same object (file_exists,
 * status, text), so the sender reads them once the call returns. Dialog choices and error notices
 * are sent later as further messages through NotificationCenter. The static activity set by
 * setCurrentActivity is needed for anything that starts an activity or shows a dialog, while the
 * context given at construction serves files, assets and system services.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class UtilityMessageHandler implements MessageHandler
{

    /**
     * Shared by every instance. While it is null, the dialog and URL cases do nothing, and the
     * settings case only posts its error dialog message.
     */
    private static Activity activity = null;
    /**
     * Give it the foreground activity before asking for dialogs or activity launches. Because the
     * field is static, replacing it affects all handlers.
     */
    public static void setCurrentActivity(Activity act)
    {
        activity = act;
    }

    /**
     * Payload of Msg_Alert_Dialog_Result. Each result sets exactly one of the three selected
     * flags. buttonId and requestId are never assigned in this handler, so they stay 0.
     */
    private class AlertDialogResultData
    {
        public int buttonId;
        public boolean positive_button_selected = false;
        public boolean negative_button_selected = false;
        public boolean neutral_button_selected = false;
        public int alert_dialog_id;
        public int requestId;
        public long user_data;
    }

    /**
     * Context used for private files, bundled assets and system services. Unlike activity, it
     * belongs to each instance.
     */
    private Context context = null;

    public UtilityMessageHandler(Context ctx)
    {
        context = ctx;
    }
    @Override
    public int handleMessage(final int msgId, Object msgData, int sender) {
        switch (msgId) {
            case Messages.Msg_Launch_Android_Settings: {
                // Open the system settings, or tell the user it could not be done.
                boolean success = activity != null;
                try {
                    if (success) {
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                } catch (Exception ex) {
                    // startActivity throws when no app handles the intent, and that case gets the
                    // same notice as a missing activity.
                    success = false;
                }
                if (!success) {
                    Messages.MsgShowAlertDialogData msgBox = new Messages.MsgShowAlertDialogData();
                    // Only a positive button is given. If the dialog is shown, pressing OK reports
                    // positive_button_selected with alert_dialog_id -1 and user_data 0.
                    msgBox.alert_dialog_id = -1;
                    msgBox.message = "Could not load settings";
                    msgBox.positive_button_text = "OK";
                    msgBox.negative_button_text = null;
                    msgBox.neutral_button_text = null;
                    msgBox.title = "Attention";
                    msgBox.user_data = 0;
                    NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, msgBox, 0, 0);
                }
                break;
            }
            case Messages.Msg_Get_Highscores: {
                Messages.MsgGetHighscoresData data = (Messages.MsgGetHighscoresData)msgData;
                try {
                    // request_id is stored on the task and leaderboard_id is its single execute
                    // argument. This case returns before any scores arrive.
                    GetHighscoresTask getHighscoresTask = new GetHighscoresTask();
                    getHighscoresTask.requestId = data.request_id;
                    getHighscoresTask.execute(data.leaderboard_id);
                } catch (Exception ex) {
                    Log.e("Msg_Get_Highscores", "Failed to get highscores!");
                }
                break;
            }
            case Messages.Msg_Submit_Highscore: {
                Messages.MsgSubmitHighscoreData data = (Messages.MsgSubmitHighscoreData)msgData;
                try {
                    // Each placeholder is filled positionally in the order below; reordering the
                    // arguments or the string would put values in the wrong query fields. The
                    // string values are URL encoded.
                    String urlWithParameters = "http://leaderboard.example/webservices/djdcandroid/insertscore.cfm?n=%s&s=%d&u=%s&h=%s&tm=%d&f=%d&t=%d&v=%d";
                    // For example, player_name "Al B" with score 1200 yields n=Al+B&s=1200,
                    // because URLEncoder turns a space into '+'. Any exception while building the
                    // URL or starting the task is only logged, and the sender is not told.
                    String url = String.format(urlWithParameters,
                            URLEncoder.encode(data.player_name, "UTF-8"),
                            data.score,
                            URLEncoder.encode(data.dev_id, "UTF-8"),
                            URLEncoder.encode(data.fault_code_hash, "UTF-8"),
                            data.theme_mode,
                            data.average_fps,
                            data.game_duration,
                            data.this_version);
                    // The task gets the finished URL. Nothing reports the submission's outcome
                    // from here.
                    SubmitHighscoreTask submitHighscoreTask = new SubmitHighscoreTask();
                    submitHighscoreTask.execute(url);
                } catch (Exception ex) {
                    Log.e("Msg_Submit_Highscore", "Failed to submit highscore!");
                }
                break;
            }
            case Messages.Msg_Show_Alert_Dialog: {
                // Declared final so the button and cancel listeners below can read its id and
                // user_data when they fire later.
                final Messages.MsgShowAlertDialogData data = (Messages.MsgShowAlertDialogData)msgData;

                if (activity != null) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        boolean atLeastOneButtonSet = false;
                        builder.setTitle(data.title);
                        builder.setMessage(data.message);
                        // A button counts only when its text is non-null and non-empty, so an
                        // empty string leaves that button out.
                        boolean hasPositiveButtonSet =
                                (data.positive_button_text != null &&
                                        !data.positive_button_text.isEmpty());
                        boolean hasNegativeButtonSet =
                                (data.negative_button_text != null &&
                                        !data.negative_button_text.isEmpty());
                        boolean hasNeutralButtonSet = (data.neutral_button_text != null &&
                                !data.neutral_button_text.isEmpty());

                        if (hasPositiveButtonSet) {
                            atLeastOneButtonSet = true;
                            // Each listener returns the request's alert_dialog_id and user_data
                            // unchanged, so the requester can match the answer to its dialog.
                            builder.setPositiveButton(data.positive_button_text,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            AlertDialogResultData alertData = new AlertDialogResultData();
                                            alertData.positive_button_selected = true;
                                            alertData.alert_dialog_id = data.alert_dialog_id;
                                            alertData.user_data = data.user_data;
                                            NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, alertData, 0, 0);
                                        }
                                    });
                        }
                        if (hasNegativeButtonSet) {
                            atLeastOneButtonSet = true;
                            builder.setNegativeButton(data.negative_button_text,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            AlertDialogResultData alertData = new AlertDialogResultData();
                                            alertData.negative_button_selected = true;
                                            alertData.alert_dialog_id = data.alert_dialog_id;
                                            alertData.user_data = data.user_data;
                                            NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, alertData, 0, 0);
                                        }
                                    });
                            // Cancelling the dialog, for example with the back key, reports the
                            // same result as the negative button.
                            builder.setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            AlertDialogResultData alertData = new AlertDialogResultData();
                                            alertData.negative_button_selected = true;
                                            alertData.alert_dialog_id = data.alert_dialog_id;
                                            alertData.user_data = data.user_data;
                                            NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, alertData, 0, 0);
                                        }
                                    }
                            );
                        }
                        if (hasNeutralButtonSet) {
                            atLeastOneButtonSet = true;
                            builder.setNeutralButton(data.neutral_button_text,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            AlertDialogResultData alertData = new AlertDialogResultData();
                                            alertData.neutral_button_selected = true;
                                            alertData.alert_dialog_id = data.alert_dialog_id;
                                            alertData.user_data = data.user_data;
                                            NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, alertData, 0, 0);
                                        }
                                    });
                            // The builder keeps only the last cancel listener set. So when both
                            // negative and neutral buttons exist, a cancel reports
                            // neutral_button_selected, not negative.
                            builder.setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            AlertDialogResultData alertData = new AlertDialogResultData();
                                            alertData.neutral_button_selected = true;
                                            alertData.alert_dialog_id = data.alert_dialog_id;
                                            alertData.user_data = data.user_data;
                                            NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, alertData, 0, 0);
                                        }
                                    }
                            );
                        }
                        // A dialog with no buttons could not be closed by a button, so an "Ok" is
                        // added; pressing it cancels the dialog, so it answers as a cancel does (neutral).
                        if (!atLeastOneButtonSet) {
                            Log.i("Msg_Show_Alert_Dialog", "No AlertDialog buttons set! Defaulting to Ok.");
                            builder.setNeutralButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            AlertDialogResultData alertData = new AlertDialogResultData();
                                            alertData.neutral_button_selected = true;
                                            alertData.alert_dialog_id = data.alert_dialog_id;
                                            alertData.user_data = data.user_data;
                                            NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, alertData, 0, 0);
                                        }
                                    }
                            );
                        }
                        // Any exception while building or showing the dialog is only logged, and
                        // the requester then gets no result message.
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } catch (Exception ex) {
                        Log.e("Msg_Show_Alert_Dialog", "Failed to show an alert dialog!");
                        ex.printStackTrace();
                    }
                }
                break;
            }
            case Messages.Msg_Does_File_Exist: {
                Messages.MsgDoesFileExistData data = (Messages.MsgDoesFileExistData)msgData;
                // Starts false so the answer is defined even when open throws.
                data.file_exists = false;
                // Only bundled assets are checked, not files written by Msg_Save_Text_File.
                // Opening a stream is the existence test.
                AssetManager assetMgr = context.getResources().getAssets();
                InputStream fileData = null;
                try {
                    fileData = assetMgr.open(data.filename);
                } catch (IOException e) {
                    data.file_exists = false;
                }
                // The stream exists only for the test and is closed at once. A failed close still
                // leaves file_exists true.
                if (fileData != null) {
                    data.file_exists = true;
                    try {
                        fileData.close();
                    } catch (IOException e) {
                        Log.e("Msg_Does_File_Exist", "Failed to close file!");
                    }
                }
                break;
            }
            case Messages.Msg_Navigate_Url: {

                // Without an activity the request is dropped with no notice.
                if (activity != null) {
                    try {
                        Messages.MsgNavigateUrlData data = (Messages.MsgNavigateUrlData) msgData;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Uri.parse accepts any string. A bad address shows up only when
                        // startActivity finds no app for it, and the catch turns that into an
                        // error dialog.
                        intent.setData(Uri.parse(data.url));
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Messages.MsgShowAlertDialogData msgBox = new Messages.MsgShowAlertDialogData();
                        msgBox.alert_dialog_id = -1;
                        msgBox.message = "Could not navigate to destination.";
                        msgBox.positive_button_text = "OK";
                        msgBox.negative_button_text = null;
                        msgBox.neutral_button_text = null;
                        msgBox.title = "Attention";
                        msgBox.user_data = 0;
                        NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, msgBox, 0, 0);
                    }
                }
                break;
            }
            case Messages.Msg_Save_Text_File: {
                Messages.MsgSaveTextFileData data = (Messages.MsgSaveTextFileData)msgData;
                // status stays 0 unless both the write and the close succeed, and only then
                // becomes 1.
                data.status = 0;
                try {
                    // MODE_PRIVATE replaces any existing file of that name in the app's private
                    // storage.
                    FileOutputStream outputStream = context.openFileOutput(data.filename, Context.MODE_PRIVATE);
                    outputStream.write(data.text.getBytes(Charset.forName("UTF-8")));
                    outputStream.close();
                    data.status = 1;
                }
                catch (Exception ex) {
                    Log.e("Msg_Save_Text_File", "Failed to save text file: " + data.filename);
                }
                break;
            }
            case Messages.Msg_Load_Text_File: {
                Messages.MsgLoadTextFileData data = (Messages.MsgLoadTextFileData)msgData;
                // Results are reset first, so a failed load leaves status 0, text null and
                // text_size 0.
                data.status = 0;
                data.text = null;
                data.text_size = 0;
                BufferedReader reader = null;
                try {
                    // A private file saved earlier takes precedence. The bundled asset of the same
                    // name is tried only if that file cannot be opened.
                    reader = new BufferedReader(new InputStreamReader(context.openFileInput(data.filename)));
                }
                catch (Exception ex) {
                    try {
                        AssetManager assetMgr = context.getResources().getAssets();
                        reader = new BufferedReader(new InputStreamReader(assetMgr.open(data.filename)));
                    }
                    catch (Exception ex2) {
                        reader = null;
                    }
                }
                if (reader != null) {
                    try {
                        char[] buffer = new char[4096];
                        int read;
                        StringBuilder total = new StringBuilder();
                        // The text is read whole, line breaks included, so it comes back as saved.
                        while ((read = reader.read(buffer)) != -1) {
                            total.append(buffer, 0, read);
                        }
                        data.text = total.toString();
                        // The length counts chars of the decoded string, not bytes. For example, a
                        // 2-byte UTF-8 "é" counts as 1.
                        data.text_size = data.text.length();
                        reader.close();
                        // status becomes 1 only after close. If closing throws, text is already
                        // set but status stays 0.
                        data.status = 1;
                    }
                    catch (Exception ex) {
                    }
                }
                else {
                    Log.d("Msg_Load_Text_File", "Failed to load text file: " + data.filename);
                }
                break;
            }
            case Messages.Msg_Terminate: {
                // Ends the app's own process immediately, without further activity lifecycle
                // callbacks.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            }
            case Messages.Msg_Vibrate: {
                if (context != null) {
                    try {
                        // A null service is skipped. Any exception, such as a missing vibrate
                        // permission, is only logged.
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            Messages.MsgVibrateData data = (Messages.MsgVibrateData)msgData;
                            v.vibrate(data.milliseconds);
                        }
                    } catch (Exception ex) {
                        Log.d("Msg_Vibrate", "Failed to vibrate device.");
                    }
                }
                break;
            }
            case Messages.Msg_NewsPanel_Request: {
                Messages.MsgNewsPanelRequestData data = (Messages.MsgNewsPanelRequestData)msgData;
                // metadata_only is handed to the task, which does its own downloading, and nothing
                // is written back to msgData here.
                DownloadNewsTask task = new DownloadNewsTask(context, data.metadata_only);
                task.execute();
                break;
            }
        }
        return 0;
    }
}
