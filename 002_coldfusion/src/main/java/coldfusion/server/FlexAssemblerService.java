package coldfusion.server;

import java.util.Observer;

/**
 * The Flex assembler module; observes the password seed.
 */
public interface FlexAssemblerService extends Observer {

    void setEnable(boolean enable);

    void setIP(String ip);

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
