/*
 * Gson model of a feed response: a feed holds a list of entries, each with its links and a title.
 */
package com.valdanix.ibb.api.models.hp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedWrapper {
    @Expose
    public Feed feed;

    public class Feed {
        @Expose
        public List<Entry> entry;
    }
    
    public class Entry {
        @Expose
        public List<Link> link;
        @Expose
        public Title title;
    }
    
    public class Link {
        @Expose
        public String href;
    }
    
    public class Title {
        /**
         * Gson reads the JSON key "_value" into this field instead of a key named value.
         */
        @SerializedName("_value")
        @Expose        
        public String value;
        @Expose
        public String type;
    }
}
