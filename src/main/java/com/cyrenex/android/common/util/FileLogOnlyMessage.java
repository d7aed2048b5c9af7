/*
 * FileLog variant that writes only the bare message text to the file, one message per line. Its
 * initLog adds no console handler and gives the FileHandler a formatter that drops timestamps,
 * levels and source.
 */
package com.cyrenex.android.common.util;

import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 只写简单信息
 */
public class FileLogOnlyMessage extends FileLog {
    public FileLogOnlyMessage(String tag, String pathStr, String nameStr) {
        super(tag, pathStr, nameStr);
    }

    protected boolean initLog() throws Exception {
        mLogger.setLevel(Level.INFO);
        //文件输出;
        FileHandler fileHandler = new FileHandler(mPathStr + "/" + mNameStr);
        fileHandler.setLevel(Level.INFO);
        fileHandler.setFormatter(new MessageFormatter());
        mLogger.addHandler(fileHandler);
        return true;
    }

    class MessageFormatter extends Formatter {

        @Override
        public String format(LogRecord record) {
            String message = null;
            if (record != null) {
                // getMessage is the raw text with no parameter substitution; a null record yields
                // null.
                message = record.getMessage() + "\n";
            }
            return message;
        }

    }
}
