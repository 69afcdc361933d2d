package com.syravel.down.webdata.bean.ins;

import java.io.Serializable;
import java.util.List;

/**
 * One edge of an Instagram GraphQL media list (a post): a video, a photo, or a sidecar of
 * several photos. Field names follow the JSON.
 */
public class EdgesBean implements Serializable {
    public NodeBean node;

    public static class NodeBean implements Serializable {
        public boolean is_video;
        public String video_url;
        public double video_duration;
        public String display_url;
        public DimensionsBean dimensions;
        public List<DisplayResourcesBean> display_resources;
        public EdgeSidecarToChildrenBean edge_sidecar_to_children;
    }

    public static class DimensionsBean implements Serializable {
        public int width;
    }

    public static class DisplayResourcesBean implements Serializable {
        public String src;
        public int config_width;
    }

    public static class EdgeSidecarToChildrenBean implements Serializable {
        public List<EdgesBean> edges;
    }
}
