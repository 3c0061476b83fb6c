/*
 * Describes a group of layers by title, icon name, the ids of its layers and a Type. Type ties
 * each constant to an integer code. The code accessor is private, so outside the enum codes only
 * turn into constants, through fromCode.
 */
package com.bratarel.print4d.android.data;

import java.io.Serializable;
import java.util.List;

public class LayerGroup implements Serializable {


    public static enum Type {
        UNKNOWN(-1), AUTO(0), INFO(1), CONTACT(2), GALLERY(3), EVENT_LIST(4), EVENT(5), PROMOTION_LIST(6), PROMOTION(7);

        private int code;

        Type(int code){
            this.code = code;
        }

        private int getCode(){
            return this.code;
        }

        /**
         * Searches all constants in order. An unlisted code yields UNKNOWN rather than null: for
         * example 3 gives GALLERY and 42 gives UNKNOWN.
         */
        public static Type fromCode(int code){
            for(Type type: Type.values()){
                if(type.getCode() == code){
                    return type;
                }
            }

            return UNKNOWN;
        }
    }

    private List<String> layerIds;
    private String iconName;
    private String title;
    private Type type;

    public LayerGroup(String title, String iconName, List<String> layerIds, Type type){
        this.layerIds = layerIds;
        this.iconName = iconName;
        this.title = title;
        this.type = type;
    }

    public List<String> getLayerIds() {
        return layerIds;
    }

    public String getIconName() {
        return iconName;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }
}
