package com.meltano.soa.util;

/**
 * sca 调用附件需要常量集合。
 */
public class AttachmentConstant {
    /**
     * ftp 服务标志。
     */
    public final static String FTP = "FTP";
    /**
     * SWA 附件方式。
     */
    public final static String SWA = "SWA";
    /**
     * MTOM 附件方式。
     */
    public final static String MTOM = "MTOM";
    /**
     * ftp server ip。
     */
    public final static String FTPIP = "ftpIP";
    /**
     * ftp server port。
     */
    public final static String FTPPORT = "ftpPort";
    /**
     * user.
     */
    public final static String FTPUSER = "ftpUser";
    /**
     * ftp server password。
     */
    public final static String FTPPASSWORD = "ftpPassword";
    /**
     * server file path.
     */
    public final static String FTPSERVERPATH = "ftpServerPath";
    /**
     * attachment size.
     */
    public final static String FTPATTACHSIZE = "attachSize";
    /**
     * UUID 长度。
     */
    public final static int UUIDLength = 37;

}
