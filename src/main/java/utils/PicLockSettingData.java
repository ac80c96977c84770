package utils;

import java.io.Serializable;

public class PicLockSettingData implements Serializable {
    /**
     * Changing this value makes previously serialized settings unreadable.
     */
    private static final long serialVersionUID = -886287511560123L;
    private int selectNum; // the number of password
    private int selectBackground;// the pic of background
    private int decide_pos_x;// the pos x of decide button
    private int decide_pos_y;// the pos y of decide button

    public void setNum(int num) {
        selectNum = num;
    }

    public void setPic(int bkgd_img) {
        selectBackground = bkgd_img;
    }

    public int getSelectNum() {
        return selectNum;
    }

    public int getPic() {
        return selectBackground;
    }
}
