/*
 * A fragment where the user places the chosen number on a spot in the chosen picture and then
 * confirms that spot. CircleNumImageView reports the position through a callback into decide_x and
 * decide_y. Pressing the decide button hides the circle and shows a RandomGridNumView, which
 * checks the stored position and number. On Auth_Success the picture id, both coordinates and the
 * number are saved to the "settings" preferences, and a completion dialog leads to the QPlatform
 * page.
 */
package com.bralaro.ui.enrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralaro.qplatform.R;
import com.bralaro.ui.component.CircleNumImageView;
import com.bralaro.ui.component.CircleNumImageView.OnPositionListener;
import com.bralaro.ui.component.RandomGridNumView;
import com.bralaro.ui.component.RandomGridNumView.CheckNumListener;

import utils.PicLockSettingData;
import utils.QEvent;
import utils.ReusableUtil;
import utils.SwitchPage;
import utils.SwitchPage.Page;

public class EnrolPicLockDecidePos extends Fragment implements View.OnClickListener{
    private Activity activity;
    private View rootView;
    private Bundle bundle;
    private ImageView show_pic;
    private Button decicde_btn;
    private ImageButton cancel_btn;
    private CircleNumImageView circlenum;
    private TextView message;
    private RandomGridNumView gridnum_view;
    /**
     * Both stay at -1 until the first onPosition callback. Pressing decide before that passes -1,
     * -1 to the grid.
     */
    private float decide_x = -1, decide_y = -1;
    private PicLockSettingData data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        bundle = this.getArguments();
        if(bundle!=null) {
            // data is only set when arguments exist, but onCreateView and onClick use it without a
            // check.
            data = (PicLockSettingData) bundle.getSerializable("PicLockSettingData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.enrol_piclock_decidepos, container, false);
        show_pic = (ImageView)rootView.findViewById(R.enrol_piclock_decidepos.showpic);
        message = (TextView)rootView.findViewById(R.enrol_piclock_decidepos.message);
        circlenum = (CircleNumImageView)rootView.findViewById(R.enrol_piclock_decidepos.circlenum_view);
        gridnum_view = (RandomGridNumView)rootView.findViewById(R.enrol_piclock_decidepos.gridnum_view);
        // The grid stays hidden until decide is pressed; at that point it replaces the circle
        // view.
        gridnum_view.setVisibility(View.GONE);
        cancel_btn = (ImageButton)rootView.findViewById(R.enrol_piclock_decidepos.cancelbtn);
        decicde_btn = (Button)rootView.findViewById(R.enrol_piclock_decidepos.decide_btn);
        show_pic.setImageResource(data.getPic());
        circlenum.setNumber(data.getSelectNum());
        setOnclickListner();
        return rootView;
    }

    private void setOnclickListner(){
        cancel_btn.setOnClickListener(this);
        circlenum.setOnPositionListener(new OnPositionListener() {

            @Override
            public void onPosition(float x, float y) {
                decide_x = x;
                decide_y = y;
            }

        });
        decicde_btn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if(v!=null){
            if(v==cancel_btn){
                SwitchPage.switchPage(activity, Page.CancelBack);
            }
            else if(v==decicde_btn){
                message.setText("Please confirm your setting");
                // The number is copied into a final local so the result listener saves the value
                // that was checked.
                final int decide_num=data.getSelectNum();
                gridnum_view.setVisibility(View.VISIBLE);
                // The grid is given the position and number picked earlier, and its verdict
                // arrives later in onResult.
                gridnum_view.setCheckNumListener(decide_x, decide_y,
                        data.getSelectNum(), new CheckNumListener() {
                            @Override
                            public void onResult(QEvent status) {
                                // Only Auth_Success saves anything. The four values are committed
                                // one put at a time.
                                if (status == QEvent.Auth_Success) {
                                    message.setText("Success");
                                    message.setTextColor(Color.GREEN);

                                    SharedPreferences settings = getActivity()
                                            .getSharedPreferences(
                                                    "settings",
                                                    getActivity().MODE_PRIVATE);
                                    SharedPreferences.Editor edit = settings
                                            .edit();
                                    edit.putInt(
                                            "PicLockBackgrouldResID",
                                            data.getPic())
                                            .commit();
                                    edit.putFloat("PicLockPosX",
                                            decide_x).commit();
                                    edit.putFloat("PicLockPosY",
                                            decide_y).commit();
                                    edit.putInt("PicLockDecideNum",
                                            decide_num)
                                            .commit();

                                    // Both OK and any dismissal of the dialog switch to the
                                    // QPlatform page.
                                    final Dialog dialog = ReusableUtil.createMsgDialog1Button(activity,
                                            "Photo Password Setting Complete", getString(R.string.ok) ,new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    SwitchPage.switchPage(activity, Page.QPlatform);
                                                }
                                            });
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            SwitchPage.switchPage(activity, Page.QPlatform);
                                        }

                                    });
                                    dialog.show();
                                } else {
                                    // On any other status nothing is stored; the grid stays shown
                                    // with a red retry prompt.
                                    message.setText("Please Try Again");
                                    message.setTextColor(Color.RED);
                                }
                            }

                        });
                // Hiding the circle at this point means the position can no longer be moved while
                // the confirmation runs.
                circlenum.setVisibility(View.GONE);
            }
        }
    }
}
