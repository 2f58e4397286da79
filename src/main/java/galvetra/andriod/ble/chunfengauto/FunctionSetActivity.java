/*
 * Screen for editing the settings of a BLE peripheral: each control builds a three-byte command
 * (opcode, low value byte, high value byte) and sends it to the char6 characteristic through
 * writeHex6. A background loop (MyThread) reads the device state back, and BluetoothLeService
 * broadcasts deliver each result to onCharacteristicsRead, which decodes it into static fields.
 * Every dialog copies those static fields into its inputs when it opens. All on/off options share
 * one 16-bit mask, func_set_bit, which is overwritten both by a char6 read and by every 0x41
 * command sent. Polling runs only between onResume and onPause, and it reads char3 instead of
 * char6/char8 while a brightness dialog is open.
 */
package galvetra.andriod.ble.chunfengauto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;

import java.util.concurrent.Semaphore;

public class FunctionSetActivity extends Activity{
    private final static String TAG = FunctionSetActivity.class.getSimpleName();
    /**
     * Passed to waitIdle both after each write and after each poll read; its unit is whatever
     * BluetoothLeService.waitIdle uses.
     */
    private static final int GATT_WRITE_TIMEOUT = 100;
    /**
     * True only while a brightness dialog is shown. It keeps that dialog's refresh thread looping,
     * and it makes MyThread poll char3 rather than alternating char6 and char8.
     */
    static boolean need_update_present_brightness = false;
    static boolean FunctionSetActive = false;
    static Semaphore semp = new Semaphore(1);
    /**
     * Live brightness, parsed from char3 by update_preset_brightness_new or averaged from fff1 by
     * update_preset_brightness; shown read-only in both brightness dialogs.
     */
    static byte present_brightness = 0;
    /**
     * Function mask in the same layout as bytes 0-1 of a char6 read: bit 0x01 auto fog, 0x02 and
     * 0x04 the two off-light boxes, 0x10 and 0x20 the go-home boxes, 0x40 the engine switch, 0x80
     * and 0x100 the key-on boxes. For example, read bytes {0x35, 0x01} give 0x0135.
     */
    static int func_set_bit = 0;
    /**
     * Flags decoded from the bits of func_set_bit on each char6 read; a dialog copies them into
     * its *_local fields when it opens, and they are not changed by clicks.
     */
    static boolean auto_fog_light = false;
    static boolean off_wide_light_check_box = false;
    static boolean off_close_light_check = false;
    static boolean wide_light_check = false;
    static boolean close_light_check = false;
    static boolean engine_on_light_switch = false;
    static boolean key_on_wide_light_check = false;
    static boolean key_on_close_light_check = false;
    /**
     * Times decoded from char6 (bytes 2-6) and char8 (bytes 4-5) reads, used only to prefill the
     * edit fields when a dialog opens.
     */
    static short delay_trun_off_seconds = 0;
    static short go_home_ligt_on_time_seconds = 0;
    static byte induction_lighting_time_seconds = 0;
    static byte induction_lightoff_time_seconds = 0;
    static int key_on_close_light_delay_seconds = 0;
    /**
     * Thresholds decoded from char8. Each brightness dialog checks its own slider against the
     * other stored value, so a change takes effect in the check only after the next char8 poll.
     */
    static byte wide_light_brightness = 0;
    static byte close_light_brightness = 0;
    private BluetoothLeService mLeService;
    /**
     * Created on the UI thread in onCreate so that MyThread can post to it and have the switch
     * updated on that thread.
     */
    private Handler mHandler = null;
    /**
     * Replaced each time the matching brightness dialog opens; the refresh thread started by that
     * dialog posts to it.
     */
    private Handler mHandler_close_light_txt = null;
    private Handler mHandler_wide_light_txt = null;
    /**
     * Working copies seeded from the static flags when a dialog opens and flipped on each click.
     * They, not func_set_bit, decide whether a click sets or clears a bit, and the click handlers
     * also use them to keep an edit field editable or locked.
     */
    public boolean auto_fog_switch_on = false;
    public boolean off_wide_light_check_local = false;
    public boolean off_close_light_check_local = false;
    public boolean key_on_wide_light_check_box_local = false;
    public boolean key_on_close_light_check_box_local = false;
    public boolean wide_light_check_local = false;
    public boolean close_light_check_local = false;
    public boolean engine_on_light_switch_local = false;
    /**
     * Set by the factory-reset confirmation; MyThread then re-syncs the auto-fog switch for a few
     * ticks and clears it.
     */
    private boolean need_update_auto_fog_switch = false;
    /**
     * 20-byte zero buffers until the first read; afterwards each is replaced by the array
     * delivered in the broadcast, whose length the decoders check.
     */
    byte[] fff1_read_data = new byte[20];
    byte[] fff3_read_data = new byte[20];
    byte[] fff6_read_data = new byte[20];
    byte[] fff8_read_data = new byte[20];
    private byte rountine_read_cnt = 0;
    /**
     * Two-slot ring of recent brightness samples used by update_preset_brightness;
     * present_brightness_cnt is the slot the next sample goes into (0 or 1).
     */
    private byte[] present_brightness_arr = new byte[2];
    private byte present_brightness_cnt = 0;
    /**
     * Volatile because onResume and onPause set it on the UI thread while MyThread reads it on
     * every loop pass.
     */
    private volatile boolean MyThreadRunning = false;
    /**
     * Volatile so that MyThread sees a replacement at once; the loop exits when it is no longer
     * the current instance.
     */
    private volatile MyThread mMyThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_set);
        // Cleared again in onDestroy, so it is true only between creation and destruction of this
        // activity.
        FunctionSetActive = true;
        mLeService = BluetoothLeService.getInstance();
        auto_fog_switch_on = false;
        // The Switch changes its own checked look on click; auto_fog_light_switch only builds and
        // sends the matching command.
        findViewById(R.id.auto_fog_light_switch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                auto_fog_light_switch();
            }
        });
        // Each setting has two views, a row and its text, and both open the same dialog.
        findViewById(R.id.delay_trun_off_light).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delay_trun_off_light_dialog();
            }
        });
        findViewById(R.id.delay_trun_off_light_tx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delay_trun_off_light_dialog();
            }
        });
        findViewById(R.id.go_home_light).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               go_home_light_dialog();
            }
        });
        findViewById(R.id.go_home_light_tx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               go_home_light_dialog();
            }
        });
        findViewById(R.id.induction_lighting_time).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               induction_lighting_time_dialog();
            }
        });
        findViewById(R.id.induction_lighting_time_tx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               induction_lighting_time_dialog();
            }
        });
        findViewById(R.id.induction_lightoff_time).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               induction_lightoff_time_dialog();
            }
        });
        findViewById(R.id.induction_lightoff_time_tx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               induction_lightoff_time_dialog();
            }
        });
        findViewById(R.id.key_on_close_light_delay_time).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               key_on_close_light_delay_time_dialog();
            }
        });
        findViewById(R.id.key_on_close_light_delay_time_tx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               key_on_close_light_delay_time_dialog();
            }
        });
        findViewById(R.id.wide_light_sensitivity).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               wide_light_sensitivity_dialog();
            }
        });
        findViewById(R.id.wide_light_sensitivity_tx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               wide_light_sensitivity_dialog();
            }
        });
        findViewById(R.id.close_light_sensitivity).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               close_light_sensitivity_dialog();
            }
        });
        findViewById(R.id.close_light_sensitivity_tx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               close_light_sensitivity_dialog();
            }
        });
        findViewById(R.id.restore_factory_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               restore_factory_settings_dialog();
            }
        });
        findViewById(R.id.restore_factory_settings_tx).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               restore_factory_settings_dialog();
            }
        });
        // Sets the switch from auto_fog_light as last decoded from char6; before any read has
        // arrived, that value is false.
        auto_fog_light_switch_flag();
        // Message contents are ignored: any message re-syncs the switch from auto_fog_light.
        // MyThread posts here after a factory reset.
        mHandler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                auto_fog_light_switch_flag();
                Log.d(TAG, "update auto_fog_light_switch_flag");
            }
        };
    }
    
    /**
     * Centered toast used for input-range errors in the dialogs.
     */
    public void hint_operate_result(String hint_op_str) {
        Toast toast = Toast.makeText(getApplicationContext(), hint_op_str, 1500);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Updates both the widget and auto_fog_switch_on, so the next click toggles starting from the
     * device's value rather than from a stale local one.
     */
    public void auto_fog_light_switch_flag() {
        Switch auto_fog_light_switch = (Switch)findViewById(R.id.auto_fog_light_switch);
        auto_fog_light_switch.setChecked(auto_fog_light);
        auto_fog_switch_on = auto_fog_light;
    }
	
    /**
     * Dialog for opcode 0x4C (a seconds value from 5 to 60). Its two check boxes toggle mask bits
     * 0x02 and 0x04, and the seconds field is editable only while at least one of them is on.
     */
    public void delay_trun_off_light_dialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
        View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.delay_trun_off_light, null);
        dialog.setView(dialogview);
        final AlertDialog dialog_real = dialog.show();
        final EditText text_delay_second = (EditText)dialogview.findViewById(R.id.delay_trun_off_seconds);
        text_delay_second.setText(String.valueOf(delay_trun_off_seconds));
        Button btn_sure = (Button)dialogview.findViewById(R.id.delay_trun_off_light_sure);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String delay_time = text_delay_second.getText().toString();
                // isEmpty is checked first, so Integer.parseInt never sees an empty string. For
                // example, "30" passes and sends {0x4C, 0x1E, 0x00}; "4" and "61" show the range
                // toast and clear the field.
                if (false == delay_time.isEmpty() && 5 <= Integer.parseInt(delay_time) && 60 >= Integer.parseInt(delay_time)) {
                    byte delay_trun_off_light_arr[] = new byte[3];
                    delay_trun_off_light_arr[0] = 0x4C;
                    delay_trun_off_light_arr[1] = (byte)Integer.parseInt(delay_time);
                    delay_trun_off_light_arr[2] = 0;
                    writeHex6(delay_trun_off_light_arr);
                    dialog_real.dismiss();
                    hint_result();
                }else {
                    hint_operate_result("输入参数异常，熄火延时关灯时间范围:5-60秒");
                    text_delay_second.setText("");
                }
            }
        });
        Button delay_trun_off_light_cancel = (Button)dialogview.findViewById(R.id.delay_trun_off_light_cancel);
        delay_trun_off_light_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_real.dismiss();
            }
        });
        CheckBox wide_light_check_box = (CheckBox)dialogview.findViewById(R.id.off_wide_light_check_box);
        // Seeded from the last char6 decode, so the box shows the device state at the moment the
        // dialog opens.
        off_wide_light_check_local = off_wide_light_check_box;
        wide_light_check_box.setChecked(off_wide_light_check_local);
        wide_light_check_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte cmd_arr[] = new byte[3];
                cmd_arr[0] = 0x41;
                // Local state, not func_set_bit, decides the toggle direction. The new mask is
                // built from func_set_bit as last read from the device or last sent to it, so other
                // bits sent back are the device's values.
                if (false == off_wide_light_check_local) {
                    // Example: with func_set_bit 0x0135, turning this on sends low 0x37 and high
                    // 0x01, and writeHex6 then stores 0x0137 back into func_set_bit.
                    cmd_arr[1] = (byte)(func_set_bit | 0x02);
                    cmd_arr[2] = (byte)((func_set_bit | 0x02) >> 8);
                    off_wide_light_check_local = true;
                }else {
                    // Clearing example: 0x0137 & 0xFD gives low byte 0x35, and (0x0137 & 0xFFFD)
                    // >> 8 gives high byte 0x01, so only bit 0x02 drops.
                    cmd_arr[1] = (byte)(func_set_bit&0xFD);
                    cmd_arr[2] = (byte)((func_set_bit&0xFFFD) >> 8);
                    off_wide_light_check_local = false;
                }
                writeHex6(cmd_arr);
                // The field's editability is recomputed from both local flags after each click,
                // not from this box alone.
                if (false == off_wide_light_check_local && false == off_close_light_check_local) {
                    set_text_edit_disabled(text_delay_second);
                }else {
                    set_text_edit_enabled(text_delay_second);
                }
            }
        });
        CheckBox close_light_check_box = (CheckBox)dialogview.findViewById(R.id.off_close_light_check_box);
        off_close_light_check_local = off_close_light_check;
        close_light_check_box.setChecked(off_close_light_check_local);
        // This runs only after both local flags are seeded, so the field's first state reflects
        // both boxes of this dialog.
        if (false == off_wide_light_check_local && false == off_close_light_check_local) {
            set_text_edit_disabled(text_delay_second);
        }else {
            set_text_edit_enabled(text_delay_second);
        }
        close_light_check_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte cmd_arr[] = new byte[3];
                cmd_arr[0] = 0x41;
                // Same scheme as the other box, on bit 0x04.
                if (false == off_close_light_check_local) {
                    cmd_arr[1] = (byte)(func_set_bit | 0x04);
                    cmd_arr[2] = (byte)((func_set_bit | 0x04) >> 8);
                    off_close_light_check_local = true;
                }else {
                    cmd_arr[1] = (byte)(func_set_bit&0xFB);
                    cmd_arr[2] = (byte)((func_set_bit&0xFFFB) >> 8);
                    off_close_light_check_local = false;
                }
                writeHex6(cmd_arr);
                if (false == off_wide_light_check_local && false == off_close_light_check_local) {
                    set_text_edit_disabled(text_delay_second);
                }else {
                    set_text_edit_enabled(text_delay_second);
                }
            }
        });
    }
	
    /**
     * Dialog for opcode 0x45 (seconds from 5 to 60). Its check boxes toggle mask bits 0x10 and
     * 0x20, and the seconds field is editable only while at least one of them is on.
     */
    public void go_home_light_dialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
        View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.go_home_light, null);
        dialog.setView(dialogview);
        final AlertDialog dialog_real = dialog.show();
        final EditText go_home_ligt_on_time_second = (EditText)dialogview.findViewById(R.id.go_home_ligt_on_time);
        go_home_ligt_on_time_second.setText(String.valueOf(go_home_ligt_on_time_seconds));
        Button btn_go_home_ligt_on_sure = (Button)dialogview.findViewById(R.id.go_home_ligt_on_sure);
        btn_go_home_ligt_on_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String go_home_ligt_on_time = go_home_ligt_on_time_second.getText().toString();
                // Example: "12" sends {0x45, 0x0C, 0x00}; an empty field or a value outside 5-60
                // shows the range toast and clears the text.
                if (false == go_home_ligt_on_time.isEmpty() && 5 <= Integer.parseInt(go_home_ligt_on_time) && 60 >= Integer.parseInt(go_home_ligt_on_time)) {
                    byte go_home_ligt_on_time_arr[] = new byte[3];
                    go_home_ligt_on_time_arr[0] = 0x45;
                    go_home_ligt_on_time_arr[1] = (byte)Integer.parseInt(go_home_ligt_on_time);
                    go_home_ligt_on_time_arr[2] = 0;
                    writeHex6(go_home_ligt_on_time_arr);
                    dialog_real.dismiss();
                    hint_result();
                }else {
                    hint_operate_result("输入参数异常，关灯延迟时间范围:5-60秒");
                    go_home_ligt_on_time_second.setText("");
                }
            }
        });
        Button go_home_ligt_on_cancel = (Button)dialogview.findViewById(R.id.go_home_ligt_on_cancel);
        go_home_ligt_on_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_real.dismiss();
            }
        });
        CheckBox wide_light_check_box = (CheckBox)dialogview.findViewById(R.id.wide_light_check_box);
        // Both local flags are seeded before any click can happen, because each box's handler
        // reads the other's flag.
        wide_light_check_local = wide_light_check;
        wide_light_check_box.setChecked(wide_light_check_local);
        wide_light_check_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte cmd_arr[] = new byte[3];
                cmd_arr[0] = 0x41;
                // When turning on while the other box is on, both bits (0x30) are set. When
                // turning off while the other box is off, both are cleared (0xCF). Otherwise only
                // this box's bit 0x10 changes and the other bit is carried over from func_set_bit.
                if (false == wide_light_check_local) {
                    if (true == close_light_check_local) {
                        cmd_arr[1] = (byte)(func_set_bit | 0x30);
                        cmd_arr[2] = (byte)((func_set_bit | 0x30) >> 8);
                    }else {
                        cmd_arr[1] = (byte)(func_set_bit | 0x10);
                        cmd_arr[2] = (byte)((func_set_bit | 0x10) >> 8);
                    }
                    wide_light_check_local = true;
                }else {
                    if (false == close_light_check_local) {
                        cmd_arr[1] = (byte)(func_set_bit&0xCF);
                        cmd_arr[2] = (byte)((func_set_bit&0xFFCF) >> 8);
                    }else {
                        cmd_arr[1] = (byte)(func_set_bit&0xEF);
                        cmd_arr[2] = (byte)((func_set_bit&0xFFEF) >> 8);
                    }
                    wide_light_check_local = false;
                }
                writeHex6(cmd_arr);
                // The seconds field follows both boxes: it is locked only when neither is on.
                if (false == wide_light_check_local && false == close_light_check_local) {
                    set_text_edit_disabled(go_home_ligt_on_time_second);
                }else {
                    set_text_edit_enabled(go_home_ligt_on_time_second);
                }
            }
        });
        CheckBox close_light_check_box = (CheckBox)dialogview.findViewById(R.id.close_light_check_box);
        close_light_check_local = close_light_check;
        close_light_check_box.setChecked(close_light_check_local);
        // Placed after both seeds so that the initial lock state uses both boxes' values.
        if (false == wide_light_check_local && false == close_light_check_local) {
            set_text_edit_disabled(go_home_ligt_on_time_second);
        }else {
            set_text_edit_enabled(go_home_ligt_on_time_second);
        }
        close_light_check_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte cmd_arr[] = new byte[3];
                cmd_arr[0] = 0x41;
                // Mirror of the other box for bit 0x20: 0x30 sets both bits when the other box is
                // on, and 0xCF clears both when the other box is off.
                if (false == close_light_check_local) {
                    if (true == wide_light_check_local) {
                        cmd_arr[1] = (byte)(func_set_bit | 0x30);
                        cmd_arr[2] = (byte)((func_set_bit | 0x30) >> 8);
                    }else {
                        cmd_arr[1] = (byte)(func_set_bit | 0x20);
                        cmd_arr[2] = (byte)((func_set_bit | 0x20) >> 8);
                    }
                    close_light_check_local = true;
                }else {
                    if (false == wide_light_check_local) {
                        cmd_arr[1] = (byte)(func_set_bit&0xCF);
                        cmd_arr[2] = (byte)((func_set_bit&0xFFCF) >> 8);
                    }else {
                        cmd_arr[1] = (byte)(func_set_bit&0xDF);
                        cmd_arr[2] = (byte)((func_set_bit&0xFFDF) >> 8);
                    }
                    close_light_check_local = false;
                }
                writeHex6(cmd_arr);
                if (false == wide_light_check_local && false == close_light_check_local) {
                    set_text_edit_disabled(go_home_ligt_on_time_second);
                }else {
                    set_text_edit_enabled(go_home_ligt_on_time_second);
                }
            }
        });
    }
	
    /**
     * Toggles mask bit 0x01 with opcode 0x41. For example, func_set_bit 0x0000 with the switch off
     * sends {0x41, 0x01, 0x00}, and the next click sends {0x41, 0x00, 0x00}.
     */
    public void auto_fog_light_switch() {
        byte auto_fog_switch_arr[] = new byte[3];
        auto_fog_switch_arr[0] = 0x41;
        if (false == auto_fog_switch_on) {
            auto_fog_switch_arr[1] = (byte)(func_set_bit | 0x01);
            auto_fog_switch_arr[2] = (byte)((func_set_bit | 0x01) >> 8);
            auto_fog_switch_on = true;
        }else {
            auto_fog_switch_arr[1] = (byte)(func_set_bit&0xFE);
            auto_fog_switch_arr[2] = (byte)((func_set_bit&0xFFFE) >> 8);
            auto_fog_switch_on = false;
        }
        writeHex6(auto_fog_switch_arr);
    }
	
    /**
     * Dialog for opcode 0x42. The cursor is placed after the prefilled number so typing appends to
     * it.
     */
    public void induction_lighting_time_dialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
        View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.induction_lighting_time, null);
        dialog.setView(dialogview);
        final AlertDialog dialog_real = dialog.show();
        final EditText ET_induction_lighting_time_seconds = (EditText)dialogview.findViewById(R.id.induction_lighting_time_seconds);
        ET_induction_lighting_time_seconds.setText(String.valueOf(induction_lighting_time_seconds));
        ET_induction_lighting_time_seconds.setSelection(ET_induction_lighting_time_seconds.getText().toString().length());
        Button btn_induction_lighting = (Button)dialogview.findViewById(R.id.induction_lighting_time_sure);
        btn_induction_lighting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String induction_lighting_time = ET_induction_lighting_time_seconds.getText().toString();
                // Only the upper bound of 10 is checked here; for example, "8" sends {0x42, 0x08,
                // 0x00}.
                if (false == induction_lighting_time.isEmpty() && 10 >= Integer.parseInt(induction_lighting_time)) {
                    byte induction_lighting_time_arr[] = new byte[3];
                    induction_lighting_time_arr[0] = 0x42;
                    induction_lighting_time_arr[1] = (byte)Integer.parseInt(induction_lighting_time);
                    induction_lighting_time_arr[2] = 0;
                    writeHex6(induction_lighting_time_arr);
                    dialog_real.dismiss();
                    hint_result();
                }else {
                    hint_operate_result("输入参数异常，关灯延迟时间范围:0-10秒");
                    ET_induction_lighting_time_seconds.setText("");
                }
            }
        });
        Button induction_lighting_time_cancel = (Button)dialogview.findViewById(R.id.induction_lighting_time_cancel);
        induction_lighting_time_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_real.dismiss();
            }
        });
    }
        
    /**
     * Dialog for opcode 0x43, accepting 5 to 15 seconds; the cursor again starts after the
     * prefilled value.
     */
    public void induction_lightoff_time_dialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
        View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.induction_lightoff_time, null);
        dialog.setView(dialogview);
        final AlertDialog dialog_real = dialog.show();
        final EditText ET_induction_lightoff_time_seconds = (EditText)dialogview.findViewById(R.id.induction_lightoff_time_seconds);
        ET_induction_lightoff_time_seconds.setText(String.valueOf(induction_lightoff_time_seconds));
        ET_induction_lightoff_time_seconds.setSelection(ET_induction_lightoff_time_seconds.getText().toString().length());
        Button btn_induction_lightoff = (Button)dialogview.findViewById(R.id.induction_lightoff_time_sure);
        btn_induction_lightoff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String induction_lightoff_time = ET_induction_lightoff_time_seconds.getText().toString();
                // For example, "15" sends {0x43, 0x0F, 0x00}, while "16" shows the toast and
                // clears the field.
                if (false == induction_lightoff_time.isEmpty() && 5 <= Integer.parseInt(induction_lightoff_time) && 15 >= Integer.parseInt(induction_lightoff_time)) {
                    byte induction_lightoff_time_arr[] = new byte[3];
                    induction_lightoff_time_arr[0] = 0x43;
                    induction_lightoff_time_arr[1] = (byte)Integer.parseInt(induction_lightoff_time);
                    induction_lightoff_time_arr[2] = 0;
                    writeHex6(induction_lightoff_time_arr);
                    dialog_real.dismiss();
                    hint_result();
                }else {
                    hint_operate_result("输入参数异常，关灯延迟时间范围:5-15秒");
                    ET_induction_lightoff_time_seconds.setText("");
                }
            }
        });
        Button induction_lightoff_time_cancel = (Button)dialogview.findViewById(R.id.induction_lightoff_time_cancel);
        induction_lightoff_time_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_real.dismiss();
            }
        });
    }
	
    /**
     * Dialog for opcode 0x44 (1 to 240 seconds), together with the engine switch (bit 0x40) and
     * the two key-on boxes (bits 0x80 and 0x100).
     */
    public void key_on_close_light_delay_time_dialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
        View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.key_on_close_light_delay_time, null);
        dialog.setView(dialogview);
        final AlertDialog dialog_real = dialog.show();
        final EditText key_on_close_light_delay_time_seconds = (EditText)dialogview.findViewById(R.id.key_on_close_light_delay_time_seconds);
        key_on_close_light_delay_time_seconds.setText(String.valueOf(key_on_close_light_delay_seconds));
        Button btn_sure = (Button)dialogview.findViewById(R.id.key_on_close_light_delay_time_sure);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String key_on_close_light_delay_time = key_on_close_light_delay_time_seconds.getText().toString();
                if (false == key_on_close_light_delay_time.isEmpty() && 1 <= Integer.parseInt(key_on_close_light_delay_time) && 240 >= Integer.parseInt(key_on_close_light_delay_time)) {
                    byte key_on_close_light_delay_time_arr[] = new byte[3];
                    key_on_close_light_delay_time_arr[0] = 0x44;
                    // Values above 127 become negative Java bytes with the same bit pattern. For
                    // example, 240 is sent as 0xF0, and the char6 decoder reads it back as 240
                    // through & 0xFF.
                    key_on_close_light_delay_time_arr[1] = (byte)Integer.parseInt(key_on_close_light_delay_time);
                    key_on_close_light_delay_time_arr[2] = 0;
                    writeHex6(key_on_close_light_delay_time_arr);
                    dialog_real.dismiss();
                    hint_result();
                }else {
                    hint_operate_result("输入参数异常，关灯延迟时间范围:1-240秒");
                    key_on_close_light_delay_time_seconds.setText("");
                }
            }
        });
        Button key_on_close_light_delay_time_cancel = (Button)dialogview.findViewById(R.id.key_on_close_light_delay_time_cancel);
        key_on_close_light_delay_time_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_real.dismiss();
            }
        });
        
        Switch engine_on_light_switch_tmp = (Switch)dialogview.findViewById(R.id.engine_on_light_switch);
        engine_on_light_switch_tmp.setChecked(engine_on_light_switch);
        engine_on_light_switch_local = engine_on_light_switch;
        // While the engine switch is on, the seconds field is locked; it unlocks when the switch
        // is off.
        if (true == engine_on_light_switch_local) {
            set_text_edit_disabled(key_on_close_light_delay_time_seconds);
        }else {
            set_text_edit_enabled(key_on_close_light_delay_time_seconds);
        }
        engine_on_light_switch_tmp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte switch_arr[] = new byte[3];
                switch_arr[0] = 0x41;
                if (false == engine_on_light_switch_local) {
                    // Example: func_set_bit 0x0011 gives low 0x51 and high 0x00; the log prints
                    // these as signed bytes.
                    switch_arr[1] = (byte)(func_set_bit | 0x40);
                    switch_arr[2] = (byte)((func_set_bit | 0x40) >> 8);
                    engine_on_light_switch_local = true;
                    Log.i(TAG, "engine_on_true："+engine_on_light_switch_local+"1:"+switch_arr[1]+"2:"+switch_arr[2]);
                    set_text_edit_disabled(key_on_close_light_delay_time_seconds);
                }else {
                    switch_arr[1] = (byte)(func_set_bit&0xBF);
                    switch_arr[2] = (byte)((func_set_bit&0xFFBF) >> 8);
                    engine_on_light_switch_local = false;
                    Log.i(TAG, "engine_on_false："+engine_on_light_switch_local+"1:"+switch_arr[1]+"2:"+switch_arr[2]);
                    set_text_edit_enabled(key_on_close_light_delay_time_seconds);
                }
                writeHex6(switch_arr);
            }
        });
        // Both boxes are looked up before either listener is attached, because each listener also
        // sets the other box's check state.
        CheckBox key_on_wide_light_check_box = (CheckBox)dialogview.findViewById(R.id.key_on_wide_light_check_box);
        CheckBox key_on_close_light_check_box = (CheckBox)dialogview.findViewById(R.id.key_on_close_light_check_box);
        key_on_wide_light_check_box_local = key_on_wide_light_check;
        key_on_wide_light_check_box.setChecked(key_on_wide_light_check_box_local);
        key_on_wide_light_check_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte cmd_arr[] = new byte[3];
                cmd_arr[0] = 0x41;
                // Turning the wide box on sets bits 0x80 and 0x100 together and ticks both boxes.
                // For example, 0x0041 becomes 0x01C1, sent as low 0xC1 and high 0x01. This keeps
                // the rule that the wide box on implies the close box on.
                if (false == key_on_wide_light_check_box_local) {
                    cmd_arr[1] = (byte)(func_set_bit | 0x180);
                    cmd_arr[2] = (byte)((func_set_bit | 0x180) >> 8);
                    key_on_wide_light_check_box_local = true;
                    key_on_close_light_check_box_local = true;
                    key_on_wide_light_check_box.setChecked(key_on_wide_light_check_box_local);
                    key_on_close_light_check_box.setChecked(key_on_wide_light_check_box_local);
                }else {
                    // Turning the wide box off clears only bit 0x80: the low byte is masked with
                    // 0x7F, while 0xFF7F keeps bit 0x100 in the high byte.
                    cmd_arr[1] = (byte)(func_set_bit&0x7F);
                    cmd_arr[2] = (byte)((func_set_bit&0xFF7F) >> 8);
                    key_on_wide_light_check_box_local = false;
                    key_on_wide_light_check_box.setChecked(key_on_wide_light_check_box_local);
                }
                writeHex6(cmd_arr);
            }
        });
        key_on_close_light_check_box_local = key_on_close_light_check;
        key_on_close_light_check_box.setChecked(key_on_close_light_check_box_local);
        key_on_close_light_check_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte cmd_arr[] = new byte[3];
                cmd_arr[0] = 0x41;
                if (false == key_on_close_light_check_box_local) {
                    // Turning the close box on sets only bit 0x100 (bit 0 of the high byte); the
                    // wide box is left as it is.
                    cmd_arr[1] = (byte)(func_set_bit | 0x100);
                    cmd_arr[2] = (byte)((func_set_bit | 0x100) >> 8);
                    key_on_close_light_check_box_local = true;
                    key_on_close_light_check_box.setChecked(key_on_close_light_check_box_local);
                }else {
                    // Turning the close box off clears both bits (0x7F on the low byte, 0xFE7F
                    // before the shift) and unticks both boxes, so the wide box cannot stay on
                    // without it.
                    cmd_arr[1] = (byte)(func_set_bit&0x7F);
                    cmd_arr[2] = (byte)((func_set_bit&0xFE7F) >> 8);
                    key_on_close_light_check_box_local = false;
                    key_on_wide_light_check_box_local = false;
                    key_on_wide_light_check_box.setChecked(key_on_close_light_check_box_local);
                    key_on_close_light_check_box.setChecked(key_on_close_light_check_box_local);
                }
                writeHex6(cmd_arr);
            }
        });
    }
    
    /**
     * Dialog that sends opcode 0x46 with the slider value. It also shows live brightness, and its
     * confirm button is enabled only when the slider is at or above close_light_brightness.
     */
    public void wide_light_sensitivity_dialog() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
        View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.wide_light_sensitivity, null);
        dialog.setView(dialogview);
        final AlertDialog dialog_real = dialog.show();
        // Clearing the flag on dismiss ends the refresh thread at its next check and puts MyThread
        // back on char6/char8 polling.
        dialog_real.setOnDismissListener(new DialogInterface.OnDismissListener() {
             @Override  
             public void onDismiss(DialogInterface dialog) {  
                 need_update_present_brightness = false;
             }  
        }); 
        need_update_present_brightness = true;
        final TextView tx_wide_light_present_brightness = (TextView)dialogview.findViewById(R.id.tx_wide_light_present_brightness);
        final TextView tx_wide_light_brightness = (TextView)dialogview.findViewById(R.id.tx_wide_light_brightness);
        final SeekBar seekbar_present_brightness = (SeekBar)dialogview.findViewById(R.id.seekBar_wide_light_present_brightness);
        // Display only: this bar follows present_brightness and cannot be dragged.
        seekbar_present_brightness.setEnabled(false);   
        seekbar_present_brightness.setProgress(present_brightness);
        final SeekBar seekbar_wide_light_brightness = (SeekBar)dialogview.findViewById(R.id.seekBar_wide_light_brightness);
        seekbar_wide_light_brightness.setProgress(wide_light_brightness);
        final Button wide_light_sensitivity_sure = (Button)dialogview.findViewById(R.id.wide_light_sensitivity_sure);
        final TextView wide_light_no_less_close_light_tv = (TextView)dialogview.findViewById(R.id.wide_light_no_less_close_light);
        wide_light_sensitivity_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte wide_light_sensitivity_arr[] = new byte[3];
                wide_light_sensitivity_arr[0] = 0x46;
                // The slider value goes into the low byte with a zero high byte; for example,
                // progress 60 sends {0x46, 0x3C, 0x00}.
                wide_light_sensitivity_arr[1] = (byte)(seekbar_wide_light_brightness.getProgress());
                wide_light_sensitivity_arr[2] = 0;
                writeHex6(wide_light_sensitivity_arr);
                dialog_real.dismiss();
                hint_result();
            }
        });
        Button wide_light_sensitivity_cancel = (Button)dialogview.findViewById(R.id.wide_light_sensitivity_cancel);
        wide_light_sensitivity_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_real.dismiss();
            }
        });
        
        // Runs on the UI thread for each refresh tick: it rewrites both percentage labels and
        // re-checks the confirm-button rule, so changes show up with a delay of up to 500 ms.
        mHandler_wide_light_txt = new Handler() {
            public void handleMessage(Message msg)
            {
                Log.i(TAG, "handleMessage");
                super.handleMessage(msg);
                String str_tmp1 = String.format("当前亮度(%02d%%)", present_brightness);
                tx_wide_light_present_brightness.setText(str_tmp1);
                String str_tmp2 = String.format("开灯亮度(%02d%%)", seekbar_wide_light_brightness.getProgress());
                tx_wide_light_brightness.setText(str_tmp2);
                Log.i(TAG, "mHandler_wide_light_txt = " + present_brightness);
                // Example: with close_light_brightness 30, a slider at 25 disables the button and
                // turns the note red; at 30 or above the button is enabled again.
                if (seekbar_wide_light_brightness.getProgress() < close_light_brightness) {
                    wide_light_sensitivity_sure.setEnabled(false);
                    wide_light_no_less_close_light_tv.setTextColor(Color.RED);
                }else {
                    wide_light_sensitivity_sure.setEnabled(true);
                    wide_light_no_less_close_light_tv.setTextColor(Color.BLACK);
                }
            }
        };
        
        // Refresh loop that moves the read-only bar and posts one message every 500 ms while
        // need_update_present_brightness stays true.
        new Thread(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                try{
                    while (true == need_update_present_brightness) {
                        seekbar_present_brightness.setProgress(present_brightness);
                        Log.i(TAG, "present_brightness = " + present_brightness);
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler_wide_light_txt.sendMessage(msg);
                        Thread.sleep(500);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
         }).start();
        
        // Each press moves the slider by one step; SeekBar clamps setProgress to its range, so
        // pressing at an end changes nothing.
        Button minus_tx_wide_light_brightness = (Button)dialogview.findViewById(R.id.minus_tx_wide_light_brightness);
        minus_tx_wide_light_brightness.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                seekbar_wide_light_brightness.setProgress(seekbar_wide_light_brightness.getProgress()-1);
            }
        });
        Button add_tx_wide_light_brightness = (Button)dialogview.findViewById(R.id.add_tx_wide_light_brightness);
        add_tx_wide_light_brightness.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                seekbar_wide_light_brightness.setProgress(seekbar_wide_light_brightness.getProgress()+1);
            }
        });
    }
    
    /**
     * Mirror of the wide dialog: sends opcode 0x47 and enables confirm only while the slider does
     * not exceed wide_light_brightness.
     */
    public void close_light_sensitivity_dialog() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
        View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.close_light_sensitivity, null);
        dialog.setView(dialogview);
        final AlertDialog dialog_real = dialog.show();
        // As in the wide dialog, dismissal stops the refresh loop and the char3 polling.
        dialog_real.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override  
            public void onDismiss(DialogInterface dialog) {  
                need_update_present_brightness = false;
            }  
        }); 
        need_update_present_brightness = true;
        final TextView tx_present_brightness_2 = (TextView)dialogview.findViewById(R.id.tx_present_brightness_2);
        final TextView tx_close_light_brightness = (TextView)dialogview.findViewById(R.id.tx_close_light_brightness);
        final SeekBar seekbar_present_brightness = (SeekBar)dialogview.findViewById(R.id.seekBar_present_brightness);
        seekbar_present_brightness.setEnabled(false);   
        seekbar_present_brightness.setProgress(present_brightness);
        final SeekBar on_close_light_brightness = (SeekBar)dialogview.findViewById(R.id.seekBar_close_light_brightness);
        on_close_light_brightness.setProgress(close_light_brightness);
        final Button close_light_sensitivity_sure = (Button)dialogview.findViewById(R.id.close_light_sensitivity_sure);
        final TextView close_light_no_more_wide_light_tv = (TextView)dialogview.findViewById(R.id.close_light_no_more_wide_light);
        close_light_sensitivity_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte close_light_sensitivity_arr[] = new byte[3];
                close_light_sensitivity_arr[0] = 0x47;
                // For example, progress 20 sends {0x47, 0x14, 0x00}.
                close_light_sensitivity_arr[1] = (byte)(on_close_light_brightness.getProgress());
                close_light_sensitivity_arr[2] = 0;
                writeHex6(close_light_sensitivity_arr);
                dialog_real.dismiss();
                hint_result();
            }
        });
        Button close_light_sensitivity_cancel = (Button)dialogview.findViewById(R.id.close_light_sensitivity_cancel);
        close_light_sensitivity_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_real.dismiss();
            }
        });
        mHandler_close_light_txt = new Handler() {
            public void handleMessage(Message msg)
            {
                Log.i(TAG, "handleMessage");
                super.handleMessage(msg);
                String str_tmp1 = String.format("当前亮度(%02d%%)", present_brightness);
                tx_present_brightness_2.setText(str_tmp1);
                String str_tmp2 = String.format("开灯亮度(%02d%%)", on_close_light_brightness.getProgress());
                tx_close_light_brightness.setText(str_tmp2);
                Log.i(TAG, "present_brightness2 = " + present_brightness);
                // Example: with wide_light_brightness 50, a slider at 51 disables confirm and
                // turns the note red; at 50 or below it is enabled.
                if (on_close_light_brightness.getProgress() > wide_light_brightness) {
                    close_light_sensitivity_sure.setEnabled(false);
                    close_light_no_more_wide_light_tv.setTextColor(Color.RED);
                }else {
                    close_light_sensitivity_sure.setEnabled(true);
                    close_light_no_more_wide_light_tv.setTextColor(Color.BLACK);
                }
            }
        };
        // Same 500 ms refresh loop as in the wide dialog, but posting to mHandler_close_light_txt.
        new Thread(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                try{
                    while (true == need_update_present_brightness) {
                        seekbar_present_brightness.setProgress(present_brightness);
                        Log.i(TAG, "present_brightness = " + present_brightness);
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler_close_light_txt.sendMessage(msg);
                        Thread.sleep(500);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
         }).start();
        Button minus_tx_close_light_brightness = (Button)dialogview.findViewById(R.id.minus_tx_close_light_brightness);
        minus_tx_close_light_brightness.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                on_close_light_brightness.setProgress(on_close_light_brightness.getProgress()-1);
            }
        });
        Button add_tx_close_light_brightness = (Button)dialogview.findViewById(R.id.add_tx_close_light_brightness);
        add_tx_close_light_brightness.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                on_close_light_brightness.setProgress(on_close_light_brightness.getProgress()+1);
            }
        });
    }
	
    /**
     * Sends opcode 0x52 with both value bytes zero after confirmation.
     */
    public void restore_factory_settings_dialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(FunctionSetActivity.this);
        View dialogview = LayoutInflater.from(FunctionSetActivity.this).inflate(R.layout.restore_factory_settings, null);
        dialog.setView(dialogview);
        AlertDialog dialog_real = dialog.show();
        Button restore_factory_settings_sure = (Button)dialogview.findViewById(R.id.restore_factory_settings_sure);
        restore_factory_settings_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte restore_factory_settings_arr[] = new byte[3];
                restore_factory_settings_arr[0] = 0x52;
                restore_factory_settings_arr[1] = 0x00;
                restore_factory_settings_arr[2] = 0;
                writeHex6(restore_factory_settings_arr);
                dialog_real.dismiss();
                hint_result();
                // Makes MyThread post to mHandler on each of its next seven ticks, so the auto-fog
                // switch picks up the reset value once a char6 poll has decoded it.
                need_update_auto_fog_switch = true;
            }
        });
        Button restore_factory_settings_cancel = (Button)dialogview.findViewById(R.id.restore_factory_settings_cancel);
        restore_factory_settings_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog_real.dismiss();
            }
        });
    }
    
    public void hint_result() {
    }
    
    /**
     * Makes the field editable again, focuses it and puts the cursor after its current text.
     */
    public void set_text_edit_enabled(EditText et) {
        et.setFocusableInTouchMode(true);
        et.setFocusable(true);
        et.requestFocus();
        et.setSelection(et.getText().toString().length());
    }
    
    /**
     * The text stays visible but cannot gain focus, so it cannot be edited until
     * set_text_edit_enabled is called.
     */
    public void set_text_edit_disabled(EditText et) {
        et.setFocusable(false);//使其不可获取焦点
        et.setFocusableInTouchMode(false);//使其触摸不会获取焦点
    }
    
    @Override
    protected void onDestroy() {
        // Cleared before the superclass call, so the flag is already false during the rest of
        // teardown.
        FunctionSetActive = false;
        Log.i(TAG, "FuctionSetActivity---> onDestroy");
        super.onDestroy();
        Log.d(TAG, "FuctionSetActivity start onDestroy~~~");
    }
    
    /**
     * Three actions from BluetoothLeService that the receiver dispatches on: notify, write
     * completion and read completion.
     */
    private static IntentFilter makeGattReadWriteIntentFilter() {
        final IntentFilter fi = new IntentFilter();
        
        // 通知数据返回
        fi.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
        // character特征写返回
        fi.addAction(BluetoothLeService.ACTION_DATA_WRITE);
        // character特征读返回
        fi.addAction(BluetoothLeService.ACTION_DATA_READ);
        return fi;
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        
        // The receiver is registered before the poll thread starts, so the response to its first
        // read is delivered here.
        registerReceiver(mGattReadWriteReceiver, makeGattReadWriteIntentFilter());
        // start the routine read thread
        MyThreadRunning = true;
        mMyThread = new MyThread();
        mMyThread.start();
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // After this, read results are no longer decoded; clearing the flag ends the loop at its
        // next check.
        unregisterReceiver(mGattReadWriteReceiver);
        MyThreadRunning = false;
    }
    
    /**
     * Routes service broadcasts by action. Only read results change state (through
     * onCharacteristicsRead); write completions are only logged.
     */
    private final BroadcastReceiver mGattReadWriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "action: " + action);
            if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
                @SuppressWarnings("unused")
                byte[] byteArray = intent
                        .getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                String uuid = intent
                        .getStringExtra(BluetoothLeService.EXTRA_UUID);
            } else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
                // Status defaults to 0 when the extra is missing; it is passed on but only logged.
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
                String uuid = intent
                        .getStringExtra(BluetoothLeService.EXTRA_UUID);
                onCharacteristicWrite(uuid, status);
            } else if (BluetoothLeService.ACTION_DATA_READ.equals(action)) {
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
                String uuid = intent
                        .getStringExtra(BluetoothLeService.EXTRA_UUID);
                byte[] byteArray = intent
                        .getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                onCharacteristicsRead(uuid, byteArray, status);
            } else {
                Log.w(TAG, "Unknown action: " + action);
            }
        }
    };
    
    private void onCharacteristicWrite(String strUuid, int status) {
        Log.d(TAG, "onCharacteristicWrite: " + strUuid);
    }
    
    @SuppressWarnings("unused")
    private void onCharacteristicChanged(String strUuid, byte[] byteArray) {
    }
    
    /**
     * Matches the UUID string against DeviceActivity's characteristics. The char1 test stands
     * apart from the else-if chain. Only char3, char6 and char8 results are decoded at once, each
     * from the array just stored.
     */
    private void onCharacteristicsRead(String strUuid, byte[] byteArray, int status) {
        Log.i(TAG, "onCharacteristicsRead: " + strUuid);
        if(strUuid.equals(DeviceActivity.gattCharacteristic_char1.getUuid().toString())) {
        	Log.d(TAG, "fff1_read_data result back");
            fff1_read_data = byteArray;
        }
        if(strUuid.equals(DeviceActivity.gattCharacteristic_char3.getUuid().toString())) {
        	Log.d(TAG, "fff3_read_data result back");
        	fff3_read_data = byteArray;
        	update_preset_brightness_new();
        }else if(strUuid.equals(DeviceActivity.gattCharacteristic_char6.getUuid().toString())) {
        	Log.d(TAG, "fff6_read_data result back");
        	fff6_read_data = byteArray;
        	update_function_bit_para1_new();
        }else if(strUuid.equals(DeviceActivity.gattCharacteristic_char8.getUuid().toString())) {
        	Log.d(TAG, "fff8_read_data result back");
        	fff8_read_data = byteArray;
        	update_function_bit_para2_new();
        }
    }
    
   
    /**
     * Write a given character, even waits for the value to be written
     * if a external methods shall get executed after the characteristic has
     * been written completely to the remote device. There is a timeout of 
     * GATT_WRITE_TIMEOUT for the write process.
     * @param c Characteristic to write on the device
     * @param arr Value to write
     * @return true, if the write operation was executed successfully
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic c,
            byte[] arr) {
        // If the service rejects the write, false is returned at once without waiting; otherwise
        // the result is whatever waitIdle reports.
        boolean status = mLeService.writeCharacteristic(c, arr);
        if (status) {
            // wait idle for write
            return mLeService.waitIdle(GATT_WRITE_TIMEOUT);
        }
        return false;
    }
    
    /**
     * Every command goes to char6 as three bytes: an opcode, a low value byte and a high value
     * byte. Each command is written twice, 150 ms apart, and both results are only logged. Because
     * it sleeps, calling it from a click handler blocks the UI thread for at least 150 ms. A
     * function-bit mask (0x41) sent here is the mask that the next one builds on until a poll.
     */
    private void writeHex6(byte[] command) {
        if (0x41 == command[0]) {
            // The mask is rebuilt from the command itself. For example, {0x41, 0x37, 0x01} gives
            // 1*256 + 0x37 = 0x0137, so the next toggle starts from what was just sent.
            func_set_bit = command[2]*256+(command[1]&0x00ff);
        }
        // The result of each write is only logged; the caller gets no signal of failure.
        if (true != writeCharacteristic(DeviceActivity.gattCharacteristic_char6, command)) {
            Log.e(TAG, "writeCharacteristic failed");
        } else {
            Log.d(TAG, "writeCharacteristic sucess");
        }
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // the command is written a second time
        if (true != writeCharacteristic(DeviceActivity.gattCharacteristic_char6, command)) {
            Log.e(TAG, "writeCharacteristic failed");
        } else {
            Log.d(TAG, "writeCharacteristic sucess");
        }
    }
    
    /**
     * Polling loop that runs while MyThreadRunning is set. It ticks once per second. A new
     * instance starts on every onResume and replaces the old one, and onPause only clears the
     * flag, so an old loop can overlap a new one for up to one tick.
     */
    public class MyThread extends Thread {
        /**
         * Each pass may post a switch re-sync, issue one read, wait for the service to go idle and
         * then sleep one second.
         */
        public void run() {
        	byte update_auto_fog_switch_cnt = 0, update_auto_para_cnt = 0;
            while (true == MyThreadRunning && this == mMyThread) {
            	if(true == need_update_auto_fog_switch) {
            		// Counting from 0, ticks 1 to 7 each post a message and the eighth clears the
            		// flag, so a factory reset yields seven re-syncs about one second apart.
            		if (7 <= update_auto_fog_switch_cnt) {
            			need_update_auto_fog_switch = false;
            			update_auto_fog_switch_cnt = 0;
            		}else {
	            		update_auto_fog_switch_cnt++;
	            		Message msg = new Message();
                        mHandler.sendMessage(msg);
            		}
            	}
                // No read is issued until DeviceActivity has set both char1 and char3.
                if (null != DeviceActivity.gattCharacteristic_char1
                        && null != DeviceActivity.gattCharacteristic_char3) {
                    if(true == need_update_present_brightness) {
                        mLeService.readCharacteristic(DeviceActivity.gattCharacteristic_char3);
                        Log.i(TAG, "rountine_read read_char3 ");
                    }else {
                        // Char6 and char8 are read on alternate ticks. The byte counter wraps from
                        // 127 to -128, which keeps the odd/even pattern, since -128 % 2 is 0.
                        if (0 == (update_auto_para_cnt%2)) {
                            mLeService.readCharacteristic(DeviceActivity.gattCharacteristic_char6);
                            Log.i(TAG, "rountine_read read_char6 ");
                        }else {
                            mLeService.readCharacteristic(DeviceActivity.gattCharacteristic_char8);
                            Log.i(TAG, "rountine_read read_char8 ");
                        }
                        update_auto_para_cnt++;
                    }
                    // Waiting here keeps this read from overlapping the next request sent through
                    // the service.
                    mLeService.waitIdle(GATT_WRITE_TIMEOUT);
                }
                try{
                    Thread.sleep(1000);
                }catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
    
    
    /**
     * Builds a voltage and brightness text from fff1_read_data and averages the last two
     * brightness samples into present_brightness. The voltage text is characters 5-9 of
     * Utils.bytesToString's result; the brightness is one character when byte 0 is 0x30, two
     * characters otherwise.
     */
    public void update_preset_brightness() {
        String str_tmp = null;
        byte present_brightness_tmp = 0;
        Log.i(TAG, "fff1_read_data: " + fff1_read_data[0] + fff1_read_data[1]);
        String temp = "当前电压："+Utils.bytesToString(fff1_read_data).substring(5,10)+"V   ";
        if (0x30 == fff1_read_data[0]) {
            str_tmp = temp + "当前亮度：" + Utils.bytesToString(fff1_read_data).substring(1, 4)+"%";
            present_brightness_tmp = (byte)Integer.parseInt(Utils.bytesToString(fff1_read_data).substring(1,2));
            Log.i(TAG, "present_brightness_tmp1 = " + present_brightness_tmp);
        }else {
            str_tmp = temp + "当前亮度：" + Utils.bytesToString(fff1_read_data).substring(0, 4)+"%";
            present_brightness_tmp = (byte)Integer.parseInt(Utils.bytesToString(fff1_read_data).substring(0,2));
            Log.i(TAG, "present_brightness_tmp2 = " + present_brightness_tmp);
        }
        // The slot index alternates 0, 1, 0, ... so the array always holds the two most recent
        // samples.
        present_brightness_arr[present_brightness_cnt] = present_brightness_tmp;
        if (1 == present_brightness_cnt) {
            present_brightness_cnt = 0;
        }else {
            present_brightness_cnt++;
        }
        int sum = 0;
        for (int i=0; i< 2; i++) {
            sum = sum + present_brightness_arr[i];
            Log.i(TAG, "present_brightness_arr[i] = " + present_brightness_arr[i]);
        }
        Log.i(TAG, "sum = " + sum);
        // Example: samples 40 and 61 give a sum of 101, and integer division sets
        // present_brightness to 50. Until both slots are filled, the empty slot counts as 0.
        present_brightness = (byte)(sum/2);
    }
    
    public void update_preset_brightness_new() {
    	// A read that delivered no data array leaves the previous brightness in place.
    	if(null == fff3_read_data) {
    		Log.d(TAG, "new fff3_read_data is invalid or fff3_read_data.length is invalid");
        	return;
    	}
    	Log.i(TAG, "fff3_read_data: " + fff3_read_data[0] + fff3_read_data[1]);
    	// When byte 0 is 0x30, only the single character at index 1 of the converted string is
    	// parsed; otherwise the first two characters are parsed.
    	if (0x30 == fff3_read_data[0]) {
            present_brightness = (byte)Integer.parseInt(Utils.bytesToString(fff3_read_data).substring(1,2));
            Log.i(TAG, "present_brightness_tmp1 = " + present_brightness);
        }else {
        	present_brightness = (byte)Integer.parseInt(Utils.bytesToString(fff3_read_data).substring(0,2));
            Log.i(TAG, "present_brightness_tmp2 = " + present_brightness);
        }
    }
    
    /**
     * Decodes a 7-byte char6 read: bytes 0-1 are the function mask, byte 2 and byte 3 are the two
     * induction times, byte 4 is the key-on delay, and bytes 5-6 are the go-home time in
     * low-then-high order. Any other length is ignored.
     */
    private void update_function_bit_para1_new(){
    	if(7 != fff6_read_data.length) {
    		Log.d(TAG, "new fff6_read_data is invalid or fff6_read_data.length is invalid");
        	return;
    	}
        Log.i(TAG, "update_function_bit_para, fff6_read_data1："+(fff6_read_data[1]&0x00ff)+",fff6_read_data0:"+(fff6_read_data[0]&0x00ff));
        // Same formula as in writeHex6. For example, bytes {0x35, 0x01} give 0x0135, so
        // auto_fog_light, off_wide, off_close and close_light_check are true and
        // key_on_close_light_check is true.
        func_set_bit = fff6_read_data[1]*256+(fff6_read_data[0]&0x00ff);
        Log.i(TAG, "update_function_bit_para, func_set_bit5："+func_set_bit);
        auto_fog_light = (fff6_read_data[0]&0x01) > 0;
        Log.i(TAG, "update_function_bit_para, auto_fog_light："+auto_fog_light);
        off_wide_light_check_box = (fff6_read_data[0]&0x02) > 0;
        Log.i(TAG, "update_function_bit_para, off_wide_light_check_box："+off_wide_light_check_box);
        off_close_light_check = (fff6_read_data[0]&0x04) > 0;
        Log.i(TAG, "update_function_bit_para, off_close_light_check："+off_close_light_check);
        wide_light_check = (fff6_read_data[0]&0x10) > 0;
        Log.i(TAG, "update_function_bit_para, wide_light_check："+wide_light_check);
        close_light_check = (fff6_read_data[0]&0x20) > 0;
        Log.i(TAG, "update_function_bit_para, close_light_check："+close_light_check);
        engine_on_light_switch = (fff6_read_data[0]&0x40) > 0;
        Log.i(TAG, "update_function_bit_para, engine_on_light_switch："+engine_on_light_switch);
        key_on_wide_light_check = (fff6_read_data[0]&0x80) > 0;
        Log.i(TAG, "update_function_bit_para, key_on_wide_light_check："+key_on_wide_light_check);
        key_on_close_light_check = (fff6_read_data[1]&0x01) > 0;
        Log.i(TAG, "update_function_bit_para, key_on_close_light_check："+key_on_close_light_check);
        induction_lighting_time_seconds = fff6_read_data[2];
        Log.i(TAG, "update_function_bit_para, induction_lighting_time_seconds："+induction_lighting_time_seconds);
        induction_lightoff_time_seconds = fff6_read_data[3];
        Log.i(TAG, "update_function_bit_para, induction_lightoff_time_seconds："+induction_lightoff_time_seconds);
        // A nonzero byte is read as unsigned (0xF0 gives 240). A zero byte yields 0xFF + 0 + 1 =
        // 256.
        if ((fff6_read_data[4] & 0x00FF) > 0) {
            key_on_close_light_delay_seconds = (fff6_read_data[4] & 0x00FF);
        }else {
            key_on_close_light_delay_seconds = 0xFF + fff6_read_data[4] + 1;
        }
        Log.i(TAG, "update_function_flag, key_on_close_light_delay_seconds："+key_on_close_light_delay_seconds);
        // Example: byte 5 = 30 and byte 6 = 0 give 30 seconds.
        go_home_ligt_on_time_seconds = (short)((fff6_read_data[6]<<8) + fff6_read_data[5]);
        Log.i(TAG, "update_function_bit_para, go_home_ligt_on_time_seconds："+go_home_ligt_on_time_seconds);
    }
    /**
     * Decodes a 6-byte char8 read as three two-byte fields in low-then-high order: wide
     * brightness, close brightness and the delay time. Any other length is ignored.
     */
    private void update_function_bit_para2_new(){
    	if(6 != fff8_read_data.length) {
    		Log.d(TAG, "new fff8_read_data is invalid or fff8_read_data.length is invalid");
        	return;
    	}
    	Log.d(TAG, "new fff8_read_data " + fff8_read_data[0]+","+fff8_read_data[1]+","+fff8_read_data[2]+","+fff8_read_data[3]+","+fff8_read_data[4]+","+fff8_read_data[5]);
        // The byte cast keeps only the low byte. For example, {50, 0, 20, 0, 10, 0} gives wide 50,
        // close 20 and delay 10.
        wide_light_brightness = (byte)((fff8_read_data[1]<<8) + fff8_read_data[0]);
        Log.i(TAG, "update_function_flag, wide_light_brightness："+wide_light_brightness);
        close_light_brightness = (byte)((fff8_read_data[3]<<8) + fff8_read_data[2]);
        Log.i(TAG, "update_function_flag, close_light_brightness："+close_light_brightness);
        delay_trun_off_seconds = (short)((fff8_read_data[5]<<8) + fff8_read_data[4]);
        Log.i(TAG, "update_function_flag, delay_trun_off_seconds："+delay_trun_off_seconds);
    }
}
