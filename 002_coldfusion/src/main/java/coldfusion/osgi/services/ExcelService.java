package coldfusion.osgi.services;

/**
 * The service of the spreadsheet module bundle, looked up in the OSGi container.
 */
public interface ExcelService {

    Class getExcelClass();
}
