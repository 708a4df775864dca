/*
 * Page-exposure event whose action is always es_common_page_exposure. The four static factories
 * create mirroring-problem events that share the same id and name and differ only in page id and
 * page name. Each one stores its reason argument in the page-source JSON rather than as a plain
 * data entry. The setters write through pushData and return this, so calls can be chained.
 */
package analytics.event;

public class PageExposureEvent extends AnalyticsEvent {
    /**
     * The reason reaches the report only inside the page_source_id JSON string, next to the device
     * fields set by the base constructor.
     */
    public static PageExposureEvent createAudioSourceEvent(String str) {
        PageExposureEvent event = new PageExposureEvent().setId("XY_MOBILE_AND_PUSH");
        event.setName("屏幕镜像问题");
        event.setPageId("AUDIO_SOURCE");
        event.setPageName("声音来源选择");
        event.putSourceData("reason", str);
        return event;
    }

    public static PageExposureEvent createCodecEvent(String str) {
        PageExposureEvent event = new PageExposureEvent().setId("XY_MOBILE_AND_PUSH");
        event.setName("屏幕镜像问题");
        event.setPageId("CODEC");
        event.setPageName("创建编码器");
        event.putSourceData("reason", str);
        return event;
    }

    public static PageExposureEvent createFunctionEvent(String str) {
        PageExposureEvent event = new PageExposureEvent().setId("XY_MOBILE_AND_PUSH");
        event.setName("屏幕镜像问题");
        event.setPageId("FUNCTION");
        event.setPageName("方法调用");
        event.putSourceData("reason", str);
        return event;
    }

    public static PageExposureEvent createStreamEvent(String str) {
        PageExposureEvent event = new PageExposureEvent().setId("XY_MOBILE_AND_PUSH");
        event.setName("屏幕镜像问题");
        event.setPageId("STREAM");
        event.setPageName("流监控");
        event.putSourceData("reason", str);
        return event;
    }

    /**
     * The base constructor fills every map before this action is set.
     */
    public PageExposureEvent() {
        super("es_common_page_exposure");
    }

    /**
     * Like all setters here, it stores the value as a string in the data map and returns this for
     * chaining.
     */
    public PageExposureEvent setId(String str) {
        pushData("id", str);
        return this;
    }

    public PageExposureEvent setName(String str) {
        pushData("name", str);
        return this;
    }

    public PageExposureEvent setPageId(String str) {
        pushData("page_id", str);
        return this;
    }

    public PageExposureEvent setPageName(String str) {
        pushData("page_name", str);
        return this;
    }
}
