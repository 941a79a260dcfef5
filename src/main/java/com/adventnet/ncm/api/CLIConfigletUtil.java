package com.adventnet.ncm.api;

import com.adventnet.ncm.client.configtemplates.custom.CustomTemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The variables of a configlet (a CLI template or an API address): each %NAME% in its text, as in
 * the custom templates.
 */
public class CLIConfigletUtil {

    private static CLIConfigletUtil instance = null;

    public static synchronized CLIConfigletUtil getInstance() {
        if (instance == null) {
            instance = new CLIConfigletUtil();
        }
        return instance;
    }

    /** The names of the text's variables, without the percent signs, in first-seen order. */
    public List<String> getParameter(String text) throws Exception {
        List<String> names = new ArrayList<String>();
        String[] vars = text == null ? null : CustomTemplateUtil.getInstance().getTemplateVariableNames(text);
        if (vars != null) {
            for (String var : vars) {
                names.add(var.substring(1, var.length() - 1));
            }
        }
        return names;
    }

    /** The text with each %NAME% of the map replaced by its value. */
    public String parseTemplate(String text, Map values) {
        String result = text;
        for (Object key : values.keySet()) {
            result = result.replace("%" + key + "%", String.valueOf(values.get(key)));
        }
        return result;
    }
}
