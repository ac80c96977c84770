/*
 * Holds the server's advert priority table in a static list shared by the whole process, and
 * defines AD_Item, the advert record that ADService builds from SOAP data and passes to ADManager.
 * ADService.update fills the table before the adverts are saved, and each download task reads it
 * to turn an advert's priority id into its priority.
 */
package com.bralaro.ad;

import java.util.ArrayList;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class ADTable {
    /**
     * Null until setADPrioritList or clearADPriorityList first runs.
     */
    public static ArrayList<AD_Priority_Item> ad_priority_list;

    public static ArrayList<AD_Priority_Item> getADPriorityList() {
        return ad_priority_list;
    }

    /**
     * Empties the existing list in place, or creates it if it is still null.
     */
    public static void clearADPriorityList() {
        if (ad_priority_list != null)
            ad_priority_list.clear();
        else
            ad_priority_list = new ArrayList<>();
    }

    /**
     * Replaces the whole table. Each entry's key/value children supply "id" and "priority", and
     * other keys are ignored.
     */
    public static void setADPrioritList(Vector<SoapObject> AdPriority_list) {
        clearADPriorityList();
        for (SoapObject item_orig : AdPriority_list) {
            String item_id = "";
            String item_priority = "";
            for (int i = 0; i < item_orig.getPropertyCount(); i++) {
                SoapObject item = (SoapObject) item_orig.getProperty(i);
                String key = item.getProperty("key").toString();
                String value = item.getProperty("value").toString();
                if (key.equals("id"))
                    item_id = value;
                else if (key.equals("priority"))
                    item_priority = value;
            }
            // A missing id or priority leaves an empty string, which Integer.parseInt rejects with
            // NumberFormatException. That stops the loop and leaves the table only partly filled.
            AD_Priority_Item list_item = new AD_Priority_Item(Integer.parseInt(item_id), Integer.parseInt(item_priority));
            ad_priority_list.add(list_item);
        }
    }

    /**
     * Maps a priority id, as it appears in an advert's AD_priority, to the priority stored on that
     * advert.
     */
    public static class AD_Priority_Item {
        int id;
        int priority;

        AD_Priority_Item(int id, int priority) {
            this.id = id;
            this.priority = priority;
        }
    }

    /**
     * Advert record. The local path starts empty and is set only after the image download
     * succeeds.
     */
    public static class AD_Item {
        public static final int TYPE_BANNER = 1;
        public static final int TYPE_FULL_SCREEN = 2;
        private String AD_id;
        private int AD_priority;
        private String AD_url;
        private String AD_banner_imgurl;
        private String AD_fullscreen_imgurl;
        private int show_type;
        private String AD_local_path;

        AD_Item(String AD_id, int AD_priority, String AD_url, String AD_banner_imgurl, String AD_fullscreen_imgurl, int show_type, String local_file_path) {
            this.AD_id = AD_id;
            this.AD_priority = AD_priority;
            this.AD_url = AD_url;
            this.AD_banner_imgurl = AD_banner_imgurl;
            this.AD_fullscreen_imgurl = AD_fullscreen_imgurl;
            this.show_type = show_type;
            this.AD_local_path = local_file_path;
        }

        public String get_id() {
            return AD_id;
        }

        public int get_priority() {
            return AD_priority;
        }

        /**
         * Used by the download task to replace the priority id with the priority from the table.
         */
        public void set_priority(int priority) {
            AD_priority = priority;
        }

        public String get_url() {
            return AD_url;
        }

        public String get_banner_img_url() {
            return AD_banner_imgurl;
        }

        public String get_fullscreen_img_url() {
            return AD_fullscreen_imgurl;
        }

        public String get_local_path() {
            return AD_local_path;
        }

        public void set_local_path(String local_path) {
            this.AD_local_path = local_path;
        }

        public int get_show_type() {
            return show_type;
        }
    }
}
