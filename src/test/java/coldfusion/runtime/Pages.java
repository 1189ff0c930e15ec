package coldfusion.runtime;

/**
 * Pages the translator cannot compile yet, hand-written in the shape of its
 * output (calls into CfJspPage). PageRuntimeTest's translator hands their
 * class files to TemplateClassLoader by template name.
 */
public class Pages {

    /**
     * params.cfm: &lt;cfparam name="color" default="red"&gt;&lt;cfset size = "big"&gt;&lt;cfparam name="size" default="small"&gt;
     * &lt;cfparam name="request.level" default="3"&gt;&lt;cfoutput&gt;#color#,#size#,#request.level#&lt;/cfoutput&gt;
     * (cfparam has no tag handler and no translation).
     */
    public static class Params extends CFPage {
        static final Object metadata = new AttributeCollection(new Object[]{"name", "params"});
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            Variable COLOR = bindPageVariable("COLOR", pageContext.getVariableScope(), null);
            checkSimpleParameter(COLOR, "red");
            _set("SIZE", "big");
            checkSimpleParameter(bindPageVariable("SIZE", pageContext.getVariableScope(), null), "small");
            _checkParam("request.level", "3", this);
            pageContext.getOut().write(Cast._String(_autoscalarize(COLOR)) + "," + Cast._String(_autoscalarize("SIZE")) + ","
                    + Cast._String(_resolveAndAutoscalarize("REQUEST", new String[]{"LEVEL"})));
            return null;
        }
    }
}
