/*
 * Exports table views to PDF with iText, using the view context, servlet context, theme, document
 * and writer fields the base renderer supplies. getCell falls back to the inherited rendering
 * except for the "SPM_DD_View" view, where it assembles each cell's Phrase from the rendered
 * attributes in a fixed order: leading icon, prefix text, one main value, suffix text and suffix
 * icon. The MACADDRESS column skips the generic value and suffix parts and is drawn by a final
 * block that links its icon inside the document. getMetaTable builds the PdfPTable sized to the
 * exported column count, gives fixed relative widths to a set of known views, then adds the
 * headers.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.pdf.TablePDFRenderer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMTablePDFRenderer extends TablePDFRenderer  {
    
    /**
     * Per-instance logger; used only to record failures while setting column widths.
     */
    protected Logger logger = Logger.getLogger(NCMTablePDFRenderer.class.getName());
    
    /**
     * Builds one cell for SPM_DD_View. Of ACTUAL_VALUE, REPLACE_ICON and VALUE, at most one is
     * written, in that order of precedence. Icons are resolved to real file paths through the
     * current request.
     */
    @Override
    protected Phrase getCell(TableTransformerContext transContext, String tcClass) throws Exception{
        if(!this.vc.getModel().getViewName().equals("SPM_DD_View")){
            return super.getCell(transContext,tcClass);
        }
        // Rendered attributes for this cell (ICON, PREFIX_TEXT, VALUE, SUFFIX_ICON and so on); the
        // MACADDRESS branch removes SUFFIX_ICON from this map.
        Map props = transContext.getRenderedAttributes();
        ViewContext vc = transContext.getViewContext();
        HttpServletRequest request = vc.getRequest();
        Phrase ph = new Phrase();        
        // The alias decides whether the MACADDRESS special case applies; the generic VALUE, suffix
        // text and suffix icon steps are all skipped for that column.
        String columnAlias = (String)transContext.getColumnConfigRow().get("COLUMNALIAS");
        String icon = (String) props.get("ICON");
        String suffixIcon = (String) props.get("SUFFIX_ICON");
        String replaceIcon = (String) props.get("REPLACE_ICON");
        
        if(icon != null) {
            // The column alias is stored on the request under COLUMNNAME before the theme update
            // runs for the leading icon.
            vc.getRequest().setAttribute("COLUMNNAME",(String)transContext.getColumnConfigRow().get("COLUMNALIAS"));
            Image img = Image.getInstance(PDFUtil.getRealPathOfImage(sc, icon, vc.getRequest()));
            // The theme may return an Image or a Phrase. For an Image, the local img, not el, is
            // added after scaling to 70%. A Phrase replaces the icon. Any other result adds
            // nothing.
            Element el = theme.updateThemeAttributes(sc, vc, doc, pdfWriter,  img, tcClass);
            img.scalePercent(70);
            if(el instanceof Image) {
                ph.add(new Chunk(img, 0, 0));
            } 
            else if(el instanceof Phrase) {
                ph.add((Phrase)el);
            }
        }
        if(props.get("PREFIX_TEXT") != null) {
            ph.add(theme.updateThemeAttributes(sc,vc, doc, pdfWriter,new Chunk((String)props.get("PREFIX_TEXT")), tcClass));
        }
        // String.valueOf lets ACTUAL_VALUE be any object type, whereas the prefix and suffix texts
        // are cast to String.
        if(props.get("ACTUAL_VALUE") != null) {
           ph.add(theme.updateThemeAttributes(sc, vc, doc, pdfWriter,new Chunk((String.valueOf(props.get("ACTUAL_VALUE")))), tcClass));
        }
        else if(props.get("REPLACE_ICON")!=null){
            // Unlike the leading and suffix icons, the replacement icon is added at its natural
            // size without scaling or theming.
            Image img = Image.getInstance(PDFUtil.getRealPathOfImage(sc, replaceIcon, vc.getRequest()));
            ph.add(new Chunk(img, 0, 0));
        }
        else
            if((props.get("VALUE")!=null) && !(columnAlias.equals("MACADDRESS")) ){
            printValue(props, ph, tcClass);
        }
        if((props.get("SUFFIX_TEXT") != null)&& !(columnAlias.equals("MACADDRESS")) ) {
            ph.add(theme.updateThemeAttributes(sc,vc, doc, pdfWriter,new Chunk((String) props.get("SUFFIX_TEXT")), tcClass));
        }
       
        if(suffixIcon != null && !(columnAlias.equals("MACADDRESS"))) {
            Image img = Image.getInstance(PDFUtil.getRealPathOfImage(sc, suffixIcon, vc.getRequest()));
            img.scalePercent(70);
            ph.add(new Chunk(img, 0, 0));
        }
        // Flags on the request that a MAC address column was rendered. With a suffix icon, the
        // value is written in 9pt black Helvetica, followed by the icon as a link. For example,
        // resource 101 with ifIndex 3 jumps to "101_3_MacView" and is itself the target
        // "101_3_PortView".
        if( (columnAlias.equals("MACADDRESS")) ){
            request.setAttribute("IS_MACADDR_SELECTED", Boolean.TRUE);
            if(suffixIcon!=null){
                String resid     = (transContext.getAssociatedPropertyValue("RESOURCEID")).toString();
                String ifindex   = (transContext.getAssociatedPropertyValue("IFINDEX")).toString();                
                // This icon path is resolved with the servlet context directly, not through
                // PDFUtil as the other icons are.
                Image img = Image.getInstance(sc.getRealPath(suffixIcon));
                img.scalePercent(70);
                Font blackFont = FontFactory.getFont("Helvetica", 9, 0, Color.BLACK);
                Chunk chunkan1 =new Chunk((String)props.get("VALUE")+" ",blackFont);
                ph.add(chunkan1);        
                Chunk chunkan2 = new Chunk(img, 0, 0).setLocalGoto(resid+"_"+ifindex+"_"+"MacView");                        
                // iText Chunk setters return the same chunk, so chunkan3 carries both the goto and
                // the destination.
                Chunk chunkan3 =chunkan2.setLocalDestination(resid+"_"+ifindex+"_"+"PortView");  
                ph.add(chunkan3);
                props.remove("SUFFIX_ICON");
            }
            else{
                // Without a suffix icon, the MAC address value goes through the normal printValue
                // path.
                printValue(props, ph, tcClass);
            }
        }            
        return ph;
    }
    
    /**
     * The table returned holds only the header row; the widths are relative weights that iText
     * scales to the full page width.
     */
    public PdfPTable getMetaTable() {
        TableViewModel viewModel = (TableViewModel)this.vc.getViewModel();
        // Resets the shared row iterator so that later row reading starts from the first row.
        viewModel.getTableIterator().reset();
        Object[] viewColumns = viewModel.getViewColumns();
        int numcolstoexport = super.getNumberOfColumnsToExport(vc.getRequest());
        // -1 means no limit, and a setting above the available columns is capped. For example, 9
        // view columns with a setting of 12 gives 9.
        if((numcolstoexport == -1) || (viewColumns.length < numcolstoexport)) {
            numcolstoexport = viewColumns.length;
        }
        // setWidths throws when an array's length differs from this column count. The exception is
        // caught below, and the table keeps equal column widths.
        PdfPTable dataTable = new PdfPTable(numcolstoexport);
        try {
            String viewName = vc.getModel().getViewName();
            if(viewName.equals("OperationAuditReport_RTab") || viewName.equals("NCMOperationAuditView")) {
                dataTable.setWidths(new int[] {30,10,10,20,30});
            }
            else if(viewName.equals("NCMDeviceInterfacesHomeView")) {
                dataTable.setWidths(new int[] {30,30,40});
            }
            else if(viewName.equals("DeviceStatusReport_RTab") || viewName.equals("DeviceStatusReport_DG")) {
                dataTable.setWidths(new int[] {33,15,10,20,10,12});
            }
            else if(viewName.equals("DeviceManagementStatusReport_RTab") || viewName.equals("DeviceManagementStatusReport_DG")) {
                dataTable.setWidths(new int[] {30,20,12,23,15});
            }
            else if(viewName.equals("ApprovedRequestAuditListView") || viewName.equals("RejectedRequestAuditListView")) {
                dataTable.setWidths(new int[] {15,10,10,20,20,25});
            }
            else if(viewName.equals("UserAssignedDevicesView")) {
                dataTable.setWidths(new int[] {35,20,25,20});
            }
            else if(viewName.equals("OSVersionDetailsInnerView")) {
                dataTable.setWidths(new int[] {35,20,25,20});
            }
            else if(viewName.equals("SPM_DD_View") && numcolstoexport > 8){
                dataTable.setWidths(new int[] {8,12,5,11,5,20,14,14,9});
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE,"Exception while setting table widths",ex);
        }
        // Headers are added after the widths are set.
        this.generateHeaders(dataTable);
        dataTable.setSpacingAfter(0);
        dataTable.setSpacingBefore(0);             
        dataTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        dataTable.setWidthPercentage(100);
        return dataTable;
    }
    
}
