package coldfusion.tagext.net;

/**
 * One part of a cfhttp request body, in the order the params came: a form field or a file, with
 * its part header (value) and, for a file, the path whose bytes follow the header.
 */
class FileDataInfo {
    String type;
    String name;
    Object value;
    String file;

    FileDataInfo(String type, String name, Object value, String file) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.file = file;
    }
}
