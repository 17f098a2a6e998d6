package com.valsavia.usb.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The files that JS hands over for a copy or cut, parsed from its JSON parameters.
 */
public class TransferBean implements Serializable {
    public List<MusicBean> musicList;

    /**
     * Serializable like the bean, since serializing the bean serializes each list element.
     */
    public static class MusicBean implements Serializable {
        public String songName;
        public String singerName;
        public String localPath;
        public String description;
        public long size;
    }
}
