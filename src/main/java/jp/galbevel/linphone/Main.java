/*
 * Builds one connector from three command-line paths (linphonerc, SIP login data, friend list),
 * starts it on the plain linphonec command with friend-only auto answer, then loops forever. Each
 * pass prints at most one message from each of the connector's two queues and sleeps 100 ms. A
 * shutdown hook ends the connector when the JVM stops.
 */
package jp.galbevel.linphone;

/**
 * This class starts LinphonecConnector.
 * args: linphonerc path, sip login data path, friend list path
 */
public class Main {

    public static void main(String[] args) throws InterruptedException {
        final LinphonecConnector linphonecConnector = new LinphonecConnector();
        // args must hold at least three entries; fewer throws ArrayIndexOutOfBoundsException
        // before linphonec is started.
        linphonecConnector.SetLinphonecConfigFile(args[0]);
        linphonecConnector.SetSipLoginDataPath(args[1]);
        linphonecConnector.SetFrinedListPath(args[2]);

        linphonecConnector.InitLinphonecConnector("linphonec");
        // answer friend's call automatically
        linphonecConnector.SetFriendOnlyAutoAnswer(true);
        linphonecConnector.start();

        // Ctrl-C: end linphonec
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
            @Override
            public void run() {
                linphonecConnector.EndLinphonecConnector();
            }
        }));

        // print caller's messages
        while(true){
            String message = linphonecConnector.GetMessageFromLinphonec();
            if(message != null){
                System.out.println("Message: " + message);
            }
            message = linphonecConnector.GetInterruptibleMessageFromLinphonec();
            if(message != null){
                System.out.println("Interruptible message: " + message);
            }
            Thread.sleep(100);
        }
    }
}
