/*
 * Adjusts the table cells of the custom template list after default rendering. The column alias
 * selects which cell is changed and the row's TEMPLATE_TYPE decides the content. This covers the
 * upload/execute action label, the type icon in front of the name, a localized type label and the
 * schedule icon tooltip.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;

public class CustomTemplateTransformer extends DefaultTransformer{

	@Override
	public void renderCell(TransformerContext context) throws Exception {
		// The default rendering runs first so the rendered attributes already hold VALUE, which
		// the branches below read or overwrite.
		super.renderCell(context);
		
		TableTransformerContext tableContext = (TableTransformerContext)context;
		HashMap columnProperties = tableContext.getRenderedAttributes();
		
		String columnAlias = (String) context.getColumnConfigRow().get("COLUMNALIAS");
		String templateType = (String)tableContext.getAssociatedPropertyValue("TEMPLATE_TYPE");
		if(columnAlias.equals("UPLOAD_TEMPLATE")){
			// Both command-line modes show the Execute label with the execute icon. Any other
			// type, such as TFTP_FILE_TRANSFER_MODE, gets the Upload label and keeps the default
			// icon.
			boolean isCommandLineMode = templateType.equals("COMMAND_LINE_MODE") || templateType. equals("ADVANCED_COMMAND_LINE_MODE");
			String actionName = isCommandLineMode ? I18N.getMsg("jsp.commonstr.Execute") : I18N.getMsg("jsp.commonstr.Upload");
			columnProperties.put("VALUE",actionName);
			if(isCommandLineMode){
				columnProperties.put("ICON","/images/icon_execute.gif");
			}
		}else if(columnAlias.equals("TEMPLATE_NAME")){
			HashMap imageMap = CustomTemplateUtil.TYPE_IMAGE_MAP;
			// The icon is looked up by template type, so a type with no entry in the map gets a
			// null icon.
			String image = (String)imageMap.get(templateType);
			
			// The name moves into SUFFIX_TEXT with a leading space and VALUE is cleared, so a name
			// "Backup" renders as the type icon followed by " Backup".
			String value = (String)columnProperties.get("VALUE");
			columnProperties.put("SUFFIX_TEXT"," "+value);
			columnProperties.put("ICON",image);
			columnProperties.put("VALUE","");
		}else if(columnAlias.equals("TEMPLATE_TYPE")){
			// A type that matches none of the three branches keeps its default rendered VALUE.
			if(templateType.equals("COMMAND_LINE_MODE")){
				columnProperties.put("VALUE",I18N.getMsg("ncm.configtemplates.CustomTemplateTransformer.SEM"));
			}else if(templateType.equals("ADVANCED_COMMAND_LINE_MODE")){
				columnProperties.put("VALUE",I18N.getMsg("ncm.configtemplates.CustomTemplateTransformer.ASEM"));
			}else if(templateType.equals("TFTP_FILE_TRANSFER_MODE")){
				columnProperties.put("VALUE",I18N.getMsg("ncm.configtemplates.CustomTemplateTransformer.FTP"));
			}
		}else if(columnAlias.equals("SCHEDULE_TEMPLATE")){
			// Only the tooltip of the schedule icon is set here, and the icon itself comes from
			// default rendering.
			String schedule_cust_temp = I18N.getMsg("ncm.configtemplates.CustomTemplateTransformer.ScheduleCustomTemplate");
			columnProperties.put("ICONTITLE",schedule_cust_temp);
		}
	}

}
