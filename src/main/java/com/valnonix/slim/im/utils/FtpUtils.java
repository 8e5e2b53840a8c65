/*
 * Uploads one local file to an FTP server whose host and port come from the app's ftp_server
 * preference. It logs in with fixed credentials, creates and enters the remote directory, then
 * stores the file in binary, passive mode under its local name. The finally block disconnects and
 * then deletes the local file, whether the upload succeeded or not.
 */
package com.valnonix.slim.im.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import com.valnonix.slim.SlimApp;

public class FtpUtils {
    private static final String USER_NAME = "YOUR_FTP_USER";
    private static final String PASSWORD = "YOUR_FTP_PASSWORD";

    /**
     * 上传文件到 ftp 对应路径
     *
     * @param path     文件路径（含文件名）
     * @param filePath 路径
     * @return 是否成功
     */
    public static boolean upload(String path, String filePath) {
        final FTPClient ftpClient;
        final File uploadFile;
        boolean success = false;
        ftpClient = new FTPClient();
        uploadFile = new File(path);
        try {
            // The "ftp_server" setting, e.g. ftp://files.example:21.
            URI server = URI.create(SlimApp.get().preferences().getFtpServer());
            ftpClient.connect(server.getHost(), server.getPort());
            final boolean loginResult = ftpClient.login(USER_NAME, PASSWORD);
            final int replyCode = ftpClient.getReplyCode();
            if (loginResult && FTPReply.isPositiveCompletion(replyCode)) {
                // The result of makeDirectory is ignored, so an existing directory does not stop
                // the upload. The success value set by changeWorkingDirectory is later replaced by
                // the storeFile result, or by false when the local file is missing.
                ftpClient.makeDirectory(filePath);
                success = ftpClient.changeWorkingDirectory(filePath);
                ftpClient.setBufferSize(1024);
                ftpClient.setControlEncoding("UTF-8");
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                if (uploadFile.exists()) {
                    FileInputStream fileInputStream = new FileInputStream(uploadFile);
                    try {
                        // Stored under the local file's bare name in the working directory entered
                        // above, e.g. local /tmp/a.jpg with directory img becomes img/a.jpg.
                        success = ftpClient.storeFile(uploadFile.getName(), fileInputStream);
                    } finally {
                        fileInputStream.close();
                    }
                } else {
                    success = false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Connect, login and transfer I/O failures reach callers as unchecked exceptions, not
            // as a false return.
            throw new RuntimeException("FTP client error", e);
        } finally {
            try {
                // Disconnect runs before delete; if disconnect throws, the local file is not
                // deleted and a RuntimeException propagates.
                ftpClient.disconnect();
                uploadFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("close FTP exception", e);
            }
        }
        return success;
    }
}
