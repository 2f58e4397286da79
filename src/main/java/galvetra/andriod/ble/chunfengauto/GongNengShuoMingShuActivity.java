/*
 * Shows the gongneng_shuomingshu layout as a static screen with no behaviour of its own.
 */
package galvetra.andriod.ble.chunfengauto;

import android.app.Activity;
import android.os.Bundle;

public class GongNengShuoMingShuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gongneng_shuomingshu);

	}

}
