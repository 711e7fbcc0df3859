package util;

import java.util.List;

public interface AckCallback {
    // errorCode is null on success; ackData is the payload split on ';'
    void onResult(String payload, String errorCode, List<String> ackData);
}
