// Stand-in for JSR-120 messaging, which no registry serves: the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
