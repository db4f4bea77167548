/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.message.service.handler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.message.api.EmailInfo;

/**
 * Sends mail into an outbox folder: system property "stub.outbox", default target/outbox. Each mail
 * is one UTF-8 text file (mail-&lt;millis&gt;-&lt;n&gt;.eml): "To:", "Subject:", "Content-Type:" lines, a blank
 * line, then the content.
 */
public class EmailHandler {

    private static final AtomicLong COUNTER = new AtomicLong();

    /**
     * Answers {"code": "0", "description": path of the mail file} when written; code "1" when the
     * mail has no receiver, code "2" when the file cannot be written.
     */
    public static Map<String, Object> sendEmail(EmailInfo emailInfo) {
        Map<String, Object> result = new HashMap<>();
        if (emailInfo.getReceiver() == null || emailInfo.getReceiver().isEmpty()) {
            result.put("code", "1");
            result.put("description", "No receiver.");
            return result;
        }
        File dir = new File(System.getProperty("stub.outbox", "target/outbox"));
        File file = new File(dir, "mail-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + ".eml");
        String mimeType = "HTML".equalsIgnoreCase(emailInfo.getContentMimeType()) ? "text/html" : "text/plain";
        String text = "To: " + String.join(", ", emailInfo.getReceiver()) + "\n"
                + "Subject: " + (emailInfo.getTitle() == null ? "" : emailInfo.getTitle()) + "\n"
                + "Content-Type: " + mimeType + "; charset=UTF-8\n"
                + "\n"
                + (emailInfo.getContent() == null ? "" : emailInfo.getContent());
        try {
            Files.createDirectories(dir.toPath());
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            result.put("code", "2");
            result.put("description", "Cannot write the mail: " + e.getMessage());
            return result;
        }
        result.put("code", "0");
        result.put("description", file.getPath());
        return result;
    }
}
