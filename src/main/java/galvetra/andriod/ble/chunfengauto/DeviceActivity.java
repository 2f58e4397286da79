/*
 * Shows a device's live status after a Bluetooth LE connection and opens its function screens.
 * onCreate clears the shared characteristic slots, and mainOnCreate registers the GATT receiver
 * and asks for service discovery. When discovery finishes, checkServiceCharacter fills the slots,
 * and the MyThread started in onResume then reads them about once a second. Each read result comes
 * back through the receiver into the fffN_read_data arrays, and a Handler message makes the UI
 * thread rebuild the voltage, brightness and light-state texts from them. In demo mode discovery
 * is skipped, so the slots stay null and no reads happen.
 */
package galvetra.andriod.ble.chunfengauto;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import galvetra.andriod.ble.common.BluetoothLeService;
import galvetra.andriod.ble.common.GattInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends Activity implements View.OnClickListener {

	/**
	 * Static slots shared with the other activities, filled by UUID in checkServiceCharacter.
	 * MyThread reads nothing until both char1 and char2 are non-null.
	 */
	static BluetoothGattCharacteristic gattCharacteristic_char1=null; // 上报状态值
	static BluetoothGattCharacteristic gattCharacteristic_char2=null; // 读取产品编号和版本号
	static BluetoothGattCharacteristic gattCharacteristic_char3=null; // 上报当前亮度
	static BluetoothGattCharacteristic gattCharacteristic_char4=null;
	static BluetoothGattCharacteristic gattCharacteristic_char5=null;
	static BluetoothGattCharacteristic gattCharacteristic_char6=null;
	static BluetoothGattCharacteristic gattCharacteristic_char7=null;
	static BluetoothGattCharacteristic gattCharacteristic_char8=null;
	static BluetoothGattCharacteristic gattCharacteristic_char9=null;
	
	
	/**
	 * The two characteristics of the OAD service, set only when that service has exactly two
	 * characteristics.
	 */
	static BluetoothGattCharacteristic mCharIdentify= null;
	static BluetoothGattCharacteristic mCharBlock = null;
	
	/**
	 * Running average of the last two brightness samples, worked out in
	 * update_preset_brightness_volt.
	 */
	static byte present_brightness=0;
	static byte[] product_model=null;
	static byte[] soft_version=new byte[10];
	
	private static BluetoothManager mBluetoothManager;

	public static final String ACT_MODE = "ACT_MODE";                   // Key for activity mode
	private static String TAG = "DeviceActivity";
	private static final int GATT_TIMEOUT = 100; // milliseconds
	private static final int FWUPDATE_ACT_REQ = 1;

	private BluetoothLeService mBtLeService = null;
	private BluetoothGatt mBtGatt = null;
	private List<BluetoothGattService> mServiceList = null;
	private boolean mServicesRdy = false;
	private boolean mIsReceiving = false;

	private BluetoothGattService mOadService = null;
	private BluetoothGattService mConnControlService = null;

	private boolean mBleSupported = true;
	private boolean mScanning = false;

	private BluetoothAdapter mBtAdapter = null;
	private BluetoothDevice mBluetoothDevice = null;
	private BluetoothLeService mBluetoothLeService = null;

	private String [] mDeviceFilter = null;
	
	
	/**
	 * Raw bytes from the latest read of char1 to char4, written by onCharacteristicsRead and
	 * rendered on the UI thread by the update methods. A null array means no read result has
	 * arrived yet.
	 */
	byte[] fff1_read_data=null;
	byte[] fff2_read_data=null;
	byte[] fff3_read_data=null;
	byte[] fff4_read_data=null;
	/**
	 * Two-slot ring of brightness samples; present_brightness_cnt is the next slot to write and
	 * only takes the values 0 and 1.
	 */
	private byte[] present_brightness_arr=new byte[2];
	private byte present_brightness_cnt=0;
	
	private Handler mHandler=null;
	/**
	 * Both are volatile because onResume and onPause write them on the UI thread while MyThread
	 * checks them in its loop.
	 */
	private volatile boolean MyThreadRunning = false;
	private volatile MyThread mMyThread = null;
	/**
	 * Cached display texts shared by update_present_volt_new and update_preset_brightness_new, so
	 * each can show the other's last value; any text containing '-' is treated as not read yet.
	 */
	private String st_present_volt = "-----";
	private String st_present_brightness = "-----";

	/**
	 * The slots are static, so they outlive earlier instances; clearing them first stops MyThread
	 * from reading characteristics left over from an earlier connection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		//清实例
		DeviceActivity.gattCharacteristic_char1=null;
		DeviceActivity.gattCharacteristic_char2=null;
		DeviceActivity.gattCharacteristic_char3=null;
		DeviceActivity.gattCharacteristic_char4=null;
		DeviceActivity.gattCharacteristic_char5=null;
		DeviceActivity.gattCharacteristic_char6=null;
		DeviceActivity.gattCharacteristic_char7=null;
		DeviceActivity.gattCharacteristic_char8=null;
		DeviceActivity.gattCharacteristic_char9=null;
		
		DeviceActivity.mCharIdentify= null;
		DeviceActivity.mCharBlock = null;
		
		Log.d(TAG,"init gattCharacteristic. ");
		
		setContentView(R.layout.device_scan_main);
		Log.d(TAG,"+++R.layout.device_scan_main ");
		
		findViewById(R.id.fun_set_bt).setOnClickListener(this);
		findViewById(R.id.fun_test_bt).setOnClickListener(this);
		findViewById(R.id.software_upgrade_bt).setOnClickListener(this);
		findViewById(R.id.fun_description_bt).setOnClickListener(this);
		findViewById(R.id.latest_product_bt).setOnClickListener(this);
		

		mBtLeService = BluetoothLeService.getInstance();
		mServiceList = new ArrayList<BluetoothGattService>();

		mainOnCreate();
	}// end of onCreate
	
	/**
	 * The receiver is registered before discovery is requested, so the discovery broadcast cannot
	 * arrive while nobody is listening.
	 */
	public void mainOnCreate() {
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		Log.d(TAG,"registerReceiver mGattUpdateReceiver");
		if (true == MainActivity.demo_act_mode) {                                 // if into demo model
			Log.i(TAG, "app_demo proc");
		}
		else {
			setButtonState(false);                                     // disable buttons until data is read
			discoverServices();
		}
		
		
        // A Handler made with no Looper argument binds to the thread that creates it, the main
        // thread here, so handleMessage may touch views. It renders voltage first and brightness
        // last, and both write the same TextView, so the brightness call sets the final text once
        // fff3_read_data exists.
        mHandler = new Handler() {  
            public void handleMessage(Message msg) {
            	Log.i(TAG, "handleMessage");
                super.handleMessage(msg);  
                //更新UI
            	update_present_volt_new();
            	update_auto_light_state_new();
            	update_preset_brightness_new();
            }  
        };
        
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"Destroy");
		if (mBluetoothLeService != null) {
			Log.d(TAG,"Destroy  scanLeDevice(false), mBluetoothLeService.close()"); 
			mBluetoothLeService.close();
			mBluetoothLeService = null;
		}
		// Pairs with the registerReceiver call in mainOnCreate.
		unregisterReceiver(mGattUpdateReceiver);
		Log.d(TAG,"unregisterReceiver mGattUpdateReceiver");
	}

	@Override
	protected void onResume() {
		Log.d(TAG,"onResume");
		super.onResume();
		if (!mIsReceiving) {
			mIsReceiving = true;
		}
		// A new thread starts on every resume and replaces the old one. onPause clears the flag,
		// so the old thread leaves its loop after its current sleep of up to one second, even
		// when a quick resume has set the flag again.
		MyThreadRunning = true;
		mMyThread = new MyThread();
		mMyThread.start();//启动线程
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG,"onPause");
		super.onPause();
		if (mIsReceiving) {
			mIsReceiving = false;
		}
		MyThreadRunning = false;
	}

	/**
	 * Holds the four actions that mGattUpdateReceiver handles.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter fi = new IntentFilter();
		fi.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		fi.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
		fi.addAction(BluetoothLeService.ACTION_DATA_WRITE);
		fi.addAction(BluetoothLeService.ACTION_DATA_READ);
		return fi;
	}

	/**
	 * Sorts the discovered services into fields. If the service list cannot be fetched, a toast is
	 * shown, mServicesRdy stays false and all slots keep their current values. OAD characteristics
	 * are stored by position, and those of the spring-car service by UUID; any other service or
	 * UUID is ignored.
	 */
	private void checkServiceCharacter() {
		mOadService  = null;
		mConnControlService = null;
	
		try
		{
			mServiceList = mBtLeService.getSupportedGattServices();
		} catch(Exception e)
		{
			e.printStackTrace();
			mServicesRdy = false;
			Toast.makeText(this, "4 发现服务失败 mServiceList = null", Toast.LENGTH_LONG).show();
			return;
		}

		Log.d(TAG, "start to checkServiceCharacter:mServiceList.size: " + mServiceList.size());
		
		
		for (int i = 0; i < mServiceList.size(); i++) {
			BluetoothGattService srv = mServiceList.get(i);
			Log.d(TAG, i + "GattService:" + srv.getUuid().toString());
			if (srv.getUuid().equals(GattInfo.OAD_SERVICE_UUID)) {
				mOadService = srv;
				List<BluetoothGattCharacteristic> mCharListOad = mOadService.getCharacteristics();
				// Index 0 is used as the identify characteristic and index 1 as the block one; a
				// different count leaves both null.
				if (mCharListOad.size() == 2) {
					mCharIdentify = mCharListOad.get(0);
					mCharBlock = mCharListOad.get(1);
				}
			}
			else if (srv.getUuid().equals(GattInfo.CC_SERVICE_UUID)) {
				mConnControlService = srv;
			}
			else if (srv.getUuid().equals(GattInfo.SPRING_CAR_SERVICE_UUID)) {
				 List<BluetoothGattCharacteristic> gattCharacteristics = srv.getCharacteristics();
				 for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					 Log.d(TAG, "---->char uuid:" + gattCharacteristic.getUuid());
					 
					 int permission = gattCharacteristic.getPermissions();
					 Log.d(TAG, "---->char permission:" + Utils.getCharPermission(permission));
					 
					 int property = gattCharacteristic.getProperties();
					 Log.d(TAG, "---->char property:" + Utils.getCharPropertie(property));
					 
					 byte[] data = gattCharacteristic.getValue();
					 if (data != null && data.length > 0) {
					 Log.e(TAG, "---->char value:" + new String(data));
					 }
					 
					 // Each characteristic goes into the slot whose UUID it matches. If a UUID
					 // were to appear twice, the last match would win.
					 if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR1)) {
					
						 DeviceActivity.gattCharacteristic_char1=gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR1");
					 }				 
					 else if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR2)) {
						 
						 DeviceActivity.gattCharacteristic_char2 = gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR2");
						 
					 }
					 else if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR3)) {
						 
						 DeviceActivity.gattCharacteristic_char3 = gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR3");
						 
					 }
					 else if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR4)) {						 
						 DeviceActivity.gattCharacteristic_char4 = gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR4");
					 }
					 else if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR5)) {						 
						 DeviceActivity.gattCharacteristic_char5 = gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR5");						 
					 }					
					 else if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR6)) {
						 						 
						 DeviceActivity.gattCharacteristic_char6 = gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR6");
						 
					 }
					 else if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR7)) {
						 
						 DeviceActivity.gattCharacteristic_char7 = gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR7");
						 
					 }
					 else  if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR8)) {
						 
						 DeviceActivity.gattCharacteristic_char8 = gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR8");
						 
					 }
					 else if (gattCharacteristic.getUuid().equals(GattInfo.SPRING_CAR_UUID_CHAR9)) {
						 
						 DeviceActivity.gattCharacteristic_char9= gattCharacteristic;
						 Log.i(TAG, "+++++++++UUID_CHAR9");
						 
					 }
				 }
			}
			
		}

		// Also reached when the service list is empty, because the loop then just does nothing.
		mServicesRdy = true;

	}

	/**
	 * Sleeps 500 ms on the calling thread, the main thread when called from mainOnCreate, before
	 * asking the shared GATT object to discover services. The list is cleared only when the
	 * request starts; the result comes back as ACTION_GATT_SERVICES_DISCOVERED.
	 */
	private void discoverServices() {
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mBtGatt = BluetoothLeService.getBtGatt();
		// discoverServices only starts the procedure and returns false if it could not begin; the
		// services themselves arrive later through the broadcast.
		if (mBtGatt.discoverServices()) {
			Log.i(TAG, "START SERVICE DISCOVERY");
            mServiceList.clear();
        }
        else {
			Log.e(TAG, "Service discovery start failed");
		}

	}

	/**
	 * Forwards each GATT broadcast to the matching callback. These calls run on the main thread,
	 * which is also where the Handler reads the arrays they fill.
	 */
	private final  BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG,"action: " + action);
			if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				
				// A missing status extra counts as success. checkServiceCharacter runs even for a
				// failed status, so whatever services are present still get picked up.
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
				
				checkServiceCharacter(); 
				
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.e(TAG,"Service discovery failed status= " + status );
				}
			}
			else if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
				
				byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
				onCharacteristicChanged(uuidStr, value);
			}
			else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
				String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
				onCharacteristicWrite(uuidStr, status);
			}
			else if (BluetoothLeService.ACTION_DATA_READ.equals(action)) {
				int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
				String uuidStr = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
				byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				onCharacteristicsRead(uuidStr, value, status);
			}
			else{
				Log.w(TAG, "Unknown action: " + action);
			}
		}// end of onReceive
	};
	
	//写特征值回调
	private void onCharacteristicWrite(String uuidStr, int status) {
		// Only logs; nothing waits on write completion here.
		Log.d(TAG,"onCharacteristicWrite: " + uuidStr);
	}
	//通知
	private void onCharacteristicChanged(String uuidStr, byte[] value) {
	}
	
	//读特征值回复
	private void onCharacteristicsRead(String uuidStr, byte[] value, int status) {
		
		// Matches the UUID string against the slots in order char1 to char4, so every slot the
		// chain reaches must already be set. Results for any other UUID are dropped, and only
		// char2 triggers an immediate update; the others are rendered on the next Handler message.
		Log.i(TAG, "onCharacteristicsRead: " + uuidStr);
		
		if (uuidStr.equals(gattCharacteristic_char1.getUuid().toString())) {
			Log.d(TAG, "fff1_read_data result back");
			fff1_read_data=value;
		}
		else if (uuidStr.equals(gattCharacteristic_char2.getUuid().toString())) {
			Log.d(TAG, "fff2_read_data result back");
			fff2_read_data = value;
			
			update_product_model_soft_version();
		}
		else if (uuidStr.equals(gattCharacteristic_char3.getUuid().toString())) {
			Log.d(TAG, "fff3_read_data result back");
			fff3_read_data = value;
		}
		else if (uuidStr.equals(gattCharacteristic_char4.getUuid().toString())) {
			Log.d(TAG, "fff4_read_data result back");
			fff4_read_data = value;
		}
		
	}
	
	
	/**
	 * Stores the char2 bytes as the shared product_model array; a null result leaves the previous
	 * model in place.
	 */
	public void update_product_model_soft_version(){// fff2_read_data
		if(fff2_read_data==null){
			Log.d(TAG, "fff2_read_data is invalid or fff2_read_data.length is invalid");
			return;
		}
		Log.d(TAG, "fff2_read_data.length:"+fff2_read_data.length);
		product_model = fff2_read_data;
		
		Log.i(TAG, "product_model：" +product_model[0]+","+product_model[1]+",length:"+product_model.length);
		
	}
	
	/**
	 * Handles the 14-byte char1 format: voltage text from characters 5 to 9, and brightness from
	 * characters 1 to 3 or 0 to 3. A first byte of 0x30 selects the shorter form; anything below
	 * 0x30, or no connection, shows dashes.
	 */
	public void update_preset_brightness_volt(){// fff1_read_data
		if(fff1_read_data==null || 14 != fff1_read_data.length){
			Log.d(TAG, "fff1_read_data is invalid or fff1_read_data.length is invalid");
			return;
		}
		TextView tx_preset_brightness = (TextView) this.findViewById(R.id.preset_brightness_volt);
		
		Log.i(TAG, "fff1_read_data: " + fff1_read_data[0]+fff1_read_data[1]);
		
		String  temp="";
		byte present_brightness_tmp=0;
		int sum=0;
		// For the sample value, a first byte of 0x30 parses a single character, while the else
		// branch parses two.
		if(true == BluetoothLeService.getConnectState()&&fff1_read_data[0]>=0x30){
			temp="当前电压：" +Utils.bytesToString(fff1_read_data).substring(5, 10) + "V   ";
			if(0x30 == fff1_read_data[0]){
				temp=temp+"当前亮度："+ Utils.bytesToString(fff1_read_data).substring(1, 4)+ "%";
				present_brightness_tmp=(byte)Integer.parseInt(Utils.bytesToString(fff1_read_data).substring(1, 2));
				Log.i(TAG, "present_brightness_tmp1 = " + present_brightness_tmp);
			}else{
				temp=temp+"当前亮度："+ Utils.bytesToString(fff1_read_data).substring(0, 4)+ "%";
				present_brightness_tmp=(byte)Integer.parseInt(Utils.bytesToString(fff1_read_data).substring(0, 2));
				Log.i(TAG, "present_brightness_tmp2 = " + present_brightness_tmp);
			}
			
			
			// Example: samples 8 then 9 fill slots 0 and 1, and the counter wraps to 0; the sum is
			// 17, and integer division gives 8. Until both slots have been written, the empty
			// slot's 0 pulls the average down.
			present_brightness_arr[present_brightness_cnt]=present_brightness_tmp;
				
			if(1 == present_brightness_cnt)
				present_brightness_cnt=0;
			else
				present_brightness_cnt++;
			sum=0;
			for(int i=0;i<2;i++)
			{
				sum+=present_brightness_arr[i];
				Log.i(TAG, "present_brightness_arr[i] = " + present_brightness_arr[i]);
			}
			Log.i(TAG, "sum = " + sum);
			// The cast is safe from overflow because two parsed values of at most two digits sum
			// to less than 200 and are halved.
			present_brightness= (byte)(sum/2);
			
			
		}else
		{
			temp="当前亮度：-----  当前电压：-----";
		}
		tx_preset_brightness.setText(temp);
	}
	
/**
 * Handles the 6-byte char1 format and ignores any other length. With a first byte of 0x30 it takes
 * four characters from index 1 as the voltage, or otherwise five from index 0. It then caches that
 * voltage and shows it beside the last known brightness.
 */
public void update_present_volt_new(){// fff1_read_data
		if(fff1_read_data==null || 6!= fff1_read_data.length){
			Log.d(TAG, "new fff1_read_data is invalid or fff1_read_data.length is invalid");
			return;
		}
		TextView tx_preset_brightness = (TextView) this.findViewById(R.id.preset_brightness_volt);
		
		Log.i(TAG, "fff1_read_data: " + fff1_read_data[0]+fff1_read_data[1]);
		
		String  temp="";
		// A first byte below 0x30 is treated the same as no connection.
		if(true == BluetoothLeService.getConnectState()&&fff1_read_data[0]>=0x30){
			
			
			if(st_present_brightness.contains("-")){
				temp="当前亮度：-----  ";
			}else{
				temp="当前亮度："+ st_present_brightness+ "%  ";
			}
			if(0x30 == fff1_read_data[0]){
				st_present_volt=Utils.bytesToString(fff1_read_data).substring(1, 5);
			}else{
				st_present_volt=Utils.bytesToString(fff1_read_data).substring(0, 5);
			}
			temp=temp+"当前电压：" +st_present_volt+ "V";
			
		}else
		{
			temp="当前亮度：-----  当前电压：-----";
		}
		tx_preset_brightness.setText(temp);
	}

/**
 * Takes brightness from char3 with no length check. A first byte of 0x30 keeps three characters
 * from index 1, and otherwise four from index 0, and it is shown beside the cached voltage.
 * Because this runs last in handleMessage, its text is the one left in the shared TextView.
 */
public void update_preset_brightness_new(){// fff3_read_data


	if(fff3_read_data==null ){
		Log.d(TAG, "new fff3_read_data is invalid or fff3_read_data.length is invalid");
		return;
	}
	TextView tx_preset_brightness = (TextView) this.findViewById(R.id.preset_brightness_volt);
	
	Log.i(TAG, "fff3_read_data: " + fff3_read_data[0]+fff3_read_data[1]);
	
	String  temp="";
	if(true == BluetoothLeService.getConnectState()&&fff3_read_data[0]>=0x30){
		byte present_brightness_tmp=0;
		if(0x30 == fff3_read_data[0]){
			st_present_brightness=  Utils.bytesToString(fff3_read_data).substring(1, 4);
			present_brightness_tmp=(byte)Integer.parseInt(Utils.bytesToString(fff3_read_data).substring(1, 2));
			Log.i(TAG, "present_brightness_tmp1 = " + present_brightness_tmp);
		}else{
			st_present_brightness= Utils.bytesToString(fff3_read_data).substring(0, 4);
			present_brightness_tmp=(byte)Integer.parseInt(Utils.bytesToString(fff3_read_data).substring(0, 2));
			Log.i(TAG, "present_brightness_tmp2 = " + present_brightness_tmp);
		}
		temp="当前亮度："+ st_present_brightness + "%  ";
			
		// st_present_volt starts as dashes, so the voltage shows as unread until
		// update_present_volt_new has parsed a 6-byte char1 result.
		if(st_present_volt.contains("-")){
			temp=temp+"当前电压：-----";
		}else{
			temp=temp+"当前电压：" +st_present_volt+ "V";
		}
		
		
	}else
	{
		temp="当前亮度：-----  当前电压：-----";
	}
	tx_preset_brightness.setText(temp);
}
	
/**
 * Uses the 14-byte char1 layout, where the light-state code sits at index 11. Codes 0x61 to 0x6B
 * each select a fixed status text, and any other code shows the same text as no connection.
 */
public void update_auto_light_state(){// fff1_read_data
	if(fff1_read_data==null || 14 != fff1_read_data.length){
		Log.d(TAG, "fff1_read_data is invalid or fff1_read_data.length is invalid");
		return;
	}
	TextView tx_auto_light_state = (TextView) this.findViewById(R.id.auto_light_state);
	
	String temp="";
	if(true != BluetoothLeService.getConnectState() || fff1_read_data[0]<0x30){
		temp="未连接";
	}else{
		if(0x61 == fff1_read_data[11]){
			temp="开关不在AUTO档";
		}else if(0x62 == fff1_read_data[11]){
			temp="全部灯关闭";
		}else if(0x63 == fff1_read_data[11]){
			temp="示宽灯开启";
		}else if(0x64 == fff1_read_data[11]){
			temp="近光灯开启";
		}else if(0x65 == fff1_read_data[11]){
			temp="示宽灯+近光灯开启";
		}else if(0x66 == fff1_read_data[11]){
			temp="前雾灯开启";
		}else if(0x67 == fff1_read_data[11]){
			temp="后雾灯开启";
		}else if(0x68 == fff1_read_data[11]){
			temp="示宽灯+近光灯+前雾灯开启";
		}else if(0x69 == fff1_read_data[11]){
			temp="示宽灯+近光灯+前雾灯+后雾灯开启";
		}else if(0x6A == fff1_read_data[11]){
			temp="示宽灯+前雾灯开启";
		}else if(0x6B == fff1_read_data[11]){
			temp="示宽灯+后雾灯开启";
		}else{
			temp="未连接";
		}
	}
	tx_auto_light_state.setText(temp);
}

/**
 * Uses the 6-byte layout, where the light-state code sits at index 5. Here an unknown code shows
 * the please-wait text rather than the not-connected one.
 */
public void update_auto_light_state_new(){// fff1_read_data
	if(fff1_read_data==null){
		Log.d(TAG, "new fff1_read_data is invalid or fff1_read_data.length is invalid");
		return;
	}
	TextView tx_auto_light_state = (TextView) this.findViewById(R.id.auto_light_state);
	String temp="";
	if(true == BluetoothLeService.getConnectState()  && fff1_read_data[0]>=0x30){	
		if(0x61 == fff1_read_data[5]){
			temp="开关不在AUTO档";
		}else if(0x62 == fff1_read_data[5]){
			temp="全部灯关闭";
		}else if(0x63 == fff1_read_data[5]){
			temp="示宽灯开启";
		}else if(0x64 == fff1_read_data[5]){
			temp="近光灯开启";
		}else if(0x65 == fff1_read_data[5]){
			temp="示宽灯+近光灯开启";
		}else if(0x66 == fff1_read_data[5]){
			temp="前雾灯开启";
		}else if(0x67 == fff1_read_data[5]){
			temp="后雾灯开启";
		}else if(0x68 == fff1_read_data[5]){
			temp="示宽灯+近光灯+前雾灯开启";
		}else if(0x69 == fff1_read_data[5]){
			temp="示宽灯+近光灯+前雾灯+后雾灯开启";
		}else if(0x6A == fff1_read_data[5]){
			temp="示宽灯+前雾灯开启";
		}else if(0x6B == fff1_read_data[5]){
			temp="示宽灯+后雾灯开启";
		}else{
			temp="正在读取数据，请稍候...";
		}
		// The buttons are enabled once a connected reading with a valid first byte arrives, even
		// if the code is unknown. mainOnCreate disabled them before discovery.
		setButtonState(true);
	}else{
		temp="正在读取数据，请稍候...";
	}
	tx_auto_light_state.setText(temp);
}

	/**
	 * Enables or disables the function buttons.
	 *
	 * @param connected
	 *            whether the buttons are enabled
	 */
	public void setButtonState(boolean connected) {
		// latest_product_bt is not included, so it stays clickable while the others are disabled.
		findViewById(R.id.fun_set_bt).setEnabled(connected);
		findViewById(R.id.fun_test_bt).setEnabled(connected);
		findViewById(R.id.software_upgrade_bt).setEnabled(connected);
		findViewById(R.id.fun_description_bt).setEnabled(connected);
	}

	// button click
	@Override
	public void onClick(View v) {
		// Each case only starts another screen, and that screen shares characteristics with this
		// one through the static slots. latest_product_bt opens a web page through ACTION_VIEW.
		Log.i(TAG, "onClick response");
		switch (v.getId()) {
		case R.id.fun_set_bt:
			startActivity(new Intent(DeviceActivity.this,FunctionSetActivity.class));
			break;
		case R.id.fun_test_bt:
			
			startActivity(new Intent(DeviceActivity.this,FunctionTestActivity.class));
			break;
		case R.id.fun_description_bt:

			startActivity(new Intent(DeviceActivity.this,FunctionDescriptionActivity.class));
			break;
		case R.id.software_upgrade_bt:
			startActivity(new Intent(DeviceActivity.this,FwUpdateActivity.class));
			break;
		case R.id.latest_product_bt://最新产品
			Uri uri = Uri.parse("https://shop.example/item/latest-product");
			Intent web=new Intent(Intent.ACTION_VIEW,uri);
			startActivity(web);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Polls the device in the background. Each pass sleeps one second, issues one read and waits
	 * up to GATT_TIMEOUT ms for the service to go idle. It then posts a message so the UI thread
	 * renders whatever results have arrived.
	 */
	public class MyThread extends Thread {
		public void run()
		{
			int read_cnt=0;
			// The identity check makes an older thread stop once onResume has replaced it, even if
			// the running flag is true again.
			while(true == MyThreadRunning && this == mMyThread)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Until discovery has filled char1 and char2, the loop only sleeps, and read_cnt
				// stays at 0.
				if( DeviceActivity.gattCharacteristic_char1!=null && DeviceActivity.gattCharacteristic_char2!=null){// gattCharacteristic 获取到 开始主动读效验数据
					// Read order by read_cnt: 0 reads char2 and 1 reads char1, 2 reads char3 and 3
					// reads char2 again. After that, even counts read char3 and odd counts read
					// char1. Without char3, every pass other than 0 and 3 reads char1.
					if(0==read_cnt || 3==read_cnt){
						mBtLeService.readCharacteristic(gattCharacteristic_char2);
						read_cnt++;
						Log.i(TAG, "read_product_soft_version gattCharacteristic_char2: " + gattCharacteristic_char2.getUuid().toString());
					}else{
						if(gattCharacteristic_char3!=null && read_cnt%2==0){
							mBtLeService.readCharacteristic(gattCharacteristic_char3);
							Log.i(TAG, "read gattCharacteristic_char3: " + gattCharacteristic_char3.getUuid().toString());
						}else{
							mBtLeService.readCharacteristic(gattCharacteristic_char1);
							Log.i(TAG, "read gattCharacteristic_char1: " + gattCharacteristic_char1.getUuid().toString());
						}
						read_cnt++;
						
					}
					// Waiting keeps each read from overlapping the next request; the result itself
					// still arrives later through the ACTION_DATA_READ broadcast.
					mBtLeService.waitIdle(GATT_TIMEOUT);
					// The message's what value is not checked; any message makes handleMessage run
					// all three update methods.
					Message msg=new Message();  
					msg.what=1;  
		            mHandler.sendMessage(msg);
				}
				
			}		
			
		}
	}
	
}// end of class
