/*
 * Gson model of a feed: the root holds one feed, whose entry list gives each entry a list of links
 * with an href and a title.
 */
package com.valdanix.ibb.api.models.medicare;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedWrapper {
    @Expose
    public
    Feed feed;

    public class Feed {
        @Expose
        public
        List<Entry> entry;
    }

    public class Entry {
        @Expose
        public
        List<Link> link;
        @Expose
        public
        Title title;
    }

    public class Link {
        @Expose
        public
        String href;
    }

    public class Title {
        @Expose
        public
        String type;
        /**
         * Filled from the JSON key "_value" rather than the field name.
         */
        @Expose
        @SerializedName("_value")
        public
        String value;
    }
}
