/*
 * Drives a linphonec console process through its stdin and stdout. InitLinphonecConnector starts
 * the process, registers the account from the login file, sends device and status queries, and
 * scans the replies for a few seconds to set the error flags. The run loop then reads each output
 * line, splits it on spaces and reacts to registration, chat, incoming-call, call-state and
 * password lines. Chat texts are queued under the static lock for the two getters, and the Send
 * methods write commands through the shared writer. The three path setters must run before Init,
 * since Init and RegisterUser read those files.
 */
package jp.galbevel.linphone;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * This class handles linphonec command.
 */
public class LinphonecConnector extends Thread{

    /**
     * Static, so it is shared by every instance; it guards the two message queues and the
     * call-state fields between the run loop and outside callers.
     */
    static Object lock  = new Object();
    //linphonec command
    ProcessBuilder  linphonecProcessBuilder;
    /**
     * Replaced on every Init, including the restarts that run triggers on "Call failed." and
     * "Password" lines.
     */
    Process         linphonecProcess;
    /**
     * Reads stdout and stderr merged into one stream, because redirectErrorStream is set before
     * start.
     */
    BufferedReader  reader;
    /**
     * Feeds commands to linphonec's stdin; every write is followed by newLine and flush so the
     * command is sent at once.
     */
    BufferedWriter  writer;

    //Linphonec's message
    Queue<String> queue = new LinkedList<String>();         //未処理メッセージ
    /**
     * Used as a stack: push adds at the head, so peek sees the newest entry, and the getter then
     * drops all older ones.
     */
    Deque<String> interruptibleQueue = new LinkedList<String>();    //未処理メッセージ
    //SIP voip status
    String               connectedSIPAddress             = "";
    /**
     * The start command split on single spaces, plus "-c <config>" when a config path is set.
     */
    List<String>         linphonecCommand                = null;
    boolean              isConnected                     = false;
    boolean              isAutoAnswerEnabled             = false;
    boolean              isFrinedOnlyAutoAnswerEnabled   = false;
    /**
     * Loop condition of run and gate for both SendCommandToLinphonec overloads; End clears it and
     * Init sets it again.
     */
    boolean              isLinphonecWorking              = true;

    /**
     * An empty path adds no -c option, and the properties load then fails, which sets errorConfig.
     */
    String configFilePath = "";
    /**
     * Each line is read as comma-separated text: IsFriend compares the part before the first "@",
     * and GetSipAccountFromNickname uses field 0 as the account and field 1 as the nickname.
     */
    String frinedListPath = "";
    /**
     * Holds one line, "user,proxy,pass,", written by UpdateSipInformation and read by
     * RegisterUser.
     */
    String loginDataPath  = "";
    String currentUser    = "";
    String currentProxy   = "";
    String currentPass    = "";
    /**
     * Kept so that run can restart linphonec with the same command.
     */
    String  orgLinphoneCommand = "";

    ArrayList<String>         cameraDevices           = new ArrayList<String>();
    ArrayList<String>         audioDevices            = new ArrayList<String>();
    ArrayList<String>         registeredMessages      = new ArrayList<String>();
    /**
     * Output lines captured during self-diagnosis with all spaces removed; the device and
     * registration checks search these lines. Nothing in the class clears the list, so lines from
     * earlier starts are kept.
     */
    ArrayList<String>         statusMessages          = new ArrayList<String>();

    /**
     * Device ids from the config with spaces removed, so they can be matched against the
     * space-stripped status lines.
     */
    String cameraDevice        = "";
    String ringerDevice        = "";
    String playbackDevice      = "";
    String audioDevice         = "";

    /**
     * Error flags are set by the self-diagnosis in Init and read by run when a call arrives or
     * connects.
     */
    public boolean errorCameraCapture                 = false;
    public boolean errorRinger                        = false;
    public boolean errorPlayback                      = false;
    public boolean errorAudioCapture                  = false;
    public boolean errorConfig                        = false;
    public boolean errorRegister                      = false;
    /**
     * When true, the next connected call gets one chat line for each failed device, and the flag
     * is then reset.
     */
    public boolean sendErrorMessageToCaller           = false;

    /**
     * True while an incoming call from a friend is waiting and friend-only auto answer is off;
     * cleared when a call connects or ends.
     */
    boolean isReceiving         = false;   // flag for receiving mode
    String receivingSIPAddress  = "";      //通話要請のSIPアドレス

    @Override
    protected void finalize() throws Throwable  {
        super.finalize();
    }

    /**
     * Must be called before InitLinphonecConnector, which reads the path when it builds the
     * command and when it loads device ids.
     */
    public void SetLinphonecConfigFile(String _configFilePath){
        configFilePath = _configFilePath;
    }

    /**
     * Starts linphonec and runs a self-diagnosis before returning. It sleeps 5000 + 3000 + up to
     * 1000 (join) + 1000 + 1000 ms, so a call takes about 10 to 11 seconds. When run calls it for
     * a restart, no output lines are handled during that time.
     */
    public void InitLinphonecConnector(String _linphonecCommand){
        orgLinphoneCommand = _linphonecCommand;
        linphonecProcessBuilder = new ProcessBuilder();
        //linphonec's start commands
        linphonecCommand        = new LinkedList<String>(Arrays.asList(_linphonecCommand.split(" ")));
        if(!"".equals(configFilePath)){
            linphonecCommand.add("-c");
            linphonecCommand.add(configFilePath);
        }

        linphonecProcessBuilder.command(linphonecCommand);
        // Merging stderr means one reader sees every line, and the child cannot stall on an unread
        // stderr pipe.
        linphonecProcessBuilder.redirectErrorStream( true );

        try {
            linphonecProcess = linphonecProcessBuilder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        reader = new BufferedReader(new InputStreamReader(linphonecProcess.getInputStream()));
        writer = new BufferedWriter(new OutputStreamWriter(linphonecProcess.getOutputStream()));

        Properties properties = new Properties();
        try{
            // Read as a Java properties file. If any of the four keys is missing, getProperty
            // returns null and replaceAll throws, so the catch sets errorConfig and the later ids
            // keep their old values.
            InputStream inputStream = new FileInputStream(configFilePath);
            properties.load(inputStream);
            inputStream.close();
            cameraDevice   = properties.getProperty("device")    .replaceAll(" ","");
            ringerDevice   = properties.getProperty("ringer_dev_id")    .replaceAll(" ","");
            playbackDevice = properties.getProperty("playback_dev_id")    .replaceAll(" ","");
            audioDevice    = properties.getProperty("capture_dev_id")    .replaceAll(" ","");
            System.out.println("Config file exists.");
            System.out.println("Camera:"+cameraDevice);
            System.out.println("Ringer" + ringerDevice);
            System.out.println("Playback:"+playbackDevice);
            System.out.println("Audio:"+audioDevice);
        }catch(Exception ex){
            System.out.println(ex.getMessage());
            errorConfig = true;
            System.out.println("Error: no config file, use default settings.");
        }

        // Must be true before RegisterUser, because SendCommandToLinphonec drops commands while it
        // is false, and End leaves it false on a restart.
        isLinphonecWorking = true;

        //Register user
        RegisterUser();

        // webcamコマンド送信(linphonec が持っているデバイスリストを読み込む）
        try{
            // The device list that linphonec prints here is captured into statusMessages and
            // searched for cameraDevice.
            String tmpMessage = "webcam list";
            writer.write(tmpMessage); writer.newLine(); writer.flush();
            tmpMessage = "staticpic set nowebcameradevice";
            writer.write(tmpMessage); writer.newLine(); writer.flush();
        }catch (Exception e){
            e.printStackTrace();
            errorCameraCapture = true;
        }

        // soundcardコマンド送信
        try{
            // The listed sound cards are what the ringer, playback and capture ids are matched
            // against.
            String tmpMessage = "soundcard list";
            writer.write(tmpMessage); writer.newLine(); writer.flush();
        }catch (Exception e){
            e.printStackTrace();
            errorAudioCapture = true;
        }

        // register の状態を確認
        try{
            // wait for 5 seconds
            sleep(5000);
            // Sent after a 5-second pause to give registration time to finish; the diagnosis then
            // looks for "registered," in the replies.
            String tmpMessage = "status register";
            writer.write(tmpMessage); writer.newLine(); writer.flush();
            writer.write(tmpMessage); writer.newLine(); writer.flush();
        }catch (Exception e){
            e.printStackTrace();
            errorRegister = true;
        }

        // start self-diagnosis
        // 3 seconds timeout
        Thread t = new Thread(new Runnable(){
            // Collects output until the reader has nothing buffered, pausing 33 ms per line. An
            // interrupt during the sleep ends it through InterruptedException.
            @Override
            public void run() {
                try{
                    // ready() is false as soon as output is briefly drained, so the loop can end
                    // before the 3-second window is over.
                    while(reader.ready()){
                        String line = reader.readLine();

                        // get message from linphonec
                        statusMessages.add(line.replaceAll(" ",""));

                        // print linphonec message
                        System.out.println(line);

                        LinphonecConnector.sleep(33);
                    }
                } catch (InterruptedException e) {
                    System.out.println("exit self-diagnosis function");
                } catch (IOException e) {
                    e.printStackTrace();
                    errorConfig = true;
                }
            }
        });

        // The reader thread runs alone for 3 s, then gets up to 1 s to finish, is interrupted, and
        // gets one more second before statusMessages is read here.
        t.start();
        try {
            Thread.sleep(3000);
            //try to join, wait for 1 second
            t.join(1000);
            //force thread to stop
            t.interrupt();
            //wait for 1 second
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // finish self-diagnosis, terminate current call
        try{
            // Ends any call that was set up during the diagnosis before normal handling begins.
            String tmpMessage = "terminate";
            writer.write(tmpMessage); writer.newLine(); writer.flush();
            sleep(1000);
        }catch (Exception e){
            e.printStackTrace();
        }

        // diagnose camera capture device
        if(!errorCameraCapture){
            try{
                if(cameraDevice != null){
                    for(String temp:statusMessages){
                        if(temp.contains(cameraDevice)){
                            errorCameraCapture = false;
                            System.out.println("Camera capture device found.");
                            break;
                        }else{
                            errorCameraCapture = true;
                        }
                    }
                    if(errorCameraCapture){
                        System.out.println("Error: camera capture device is not found.");
                        try{
                            // Turns video off when the configured camera is not among the listed
                            // devices.
                            String tmpMessage = "camera off";
                            writer.write(tmpMessage); writer.newLine(); writer.flush();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    System.out.println("Camera device uses default, because no information in config file.");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // diagnose audio capture device
        if(!errorAudioCapture) {
            // Uses the same first-match pattern as the camera check, applied to each of the three
            // audio ids in turn.
            try {
                if(ringerDevice != null){
                    for (String temp : statusMessages) {
                        if (temp.contains(ringerDevice)) {
                            errorRinger = false;
                            break;
                        } else {
                            errorRinger = true;
                        }
                    }
                }else{
                    System.out.println("Ringer device uses default, because no information in config file.");
                }
                if(playbackDevice != null){
                    for (String temp : statusMessages) {
                        if (temp.contains(playbackDevice)) {
                            errorPlayback = false;
                            break;
                        } else {
                            errorPlayback = true;
                        }
                    }
                }else{
                    System.out.println("Playback device uses default, because no information in config file.");
                }
                if(audioDevice != null){
                    for (String temp : statusMessages) {
                        if (temp.contains(audioDevice)) {
                            errorAudioCapture = false;
                            break;
                        } else {
                            errorAudioCapture = true;
                        }
                    }
                }else{
                    System.out.println("Audio capture device uses default, because no information in config file.");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(errorRinger){
                System.out.println("Error: ringer device is not found.");
            }
            if(errorPlayback){
                System.out.println("Error: playback device is not found.");
            }
            if(errorAudioCapture){
                System.out.println("Error: audio capture device is not found.");
            }
        }

        // diagnose register status
        if(!errorRegister){
            // Needs a line containing "registered,", the space-stripped reply to "status
            // register".
            try {
                for (String temp : statusMessages) {
                    if (temp.contains("registered,")) {
                        errorRegister = false;
                        break;
                    } else {
                        errorRegister = true;
                    }
                }
                if (errorRegister){
                    System.out.println("Error: register failed.");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // 診断の結果をもとに通知するかを決定
        if( errorCameraCapture    == false &&
                errorRinger           == false &&
                errorPlayback         == false &&
                errorAudioCapture     == false &&
                errorConfig           == false
                ){
            // errorRegister is left out of this check; run recomputes the flag, including
            // errorRegister, on every incoming call.
            sendErrorMessageToCaller = false;
        }else
            sendErrorMessageToCaller = true;
    }

    /**
     * Clearing the flag first stops the Send methods from writing. The process gets up to 1 second
     * to exit on its own before it is destroyed and the streams are closed.
     */
    public void EndLinphonecConnector(){
        isLinphonecWorking = false;
        try {
            linphonecProcess.waitFor(1, TimeUnit.SECONDS);
            linphonecProcess.destroy();
            reader.close();
            writer.close();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty file created here gives RegisterUser a null first line; the resulting exception is
     * caught, and the current user, proxy and password stay unchanged.
     */
    public void SetSipLoginDataPath(String _path){
        loginDataPath = _path;

        File file = new File(loginDataPath);
        //ファイルがなければ作成
        if(file.exists()==false){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only stores the values and rewrites the file; registration with them happens on the next
     * RegisterUser, for example during a restart.
     */
    public void UpdateSipInformation(String _userID, String _userProxy, String _userPass){
        currentUser = _userID;
        currentProxy = _userProxy;
        currentPass = _userPass;

        try {
            File file = new File(loginDataPath);
            // append=false truncates the file, so exactly one line remains.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file,false)));
            pw.println(currentUser +","+currentProxy+","+currentPass+",");
            pw.close();
        }catch (IOException e){
            System.out.println(e);
        }

        System.out.println("UpdateSipInformation: currentUser: " + currentUser + ", currentPass: ****" +", currentProxy: " + currentProxy );
    }

    /**
     * Creates an empty list if none exists, so IsFriend finds no match instead of failing to open
     * the file.
     */
    public void SetFrinedListPath(String _path){
        frinedListPath = _path;

        File file = new File(frinedListPath);
        // creates new file
        if(file.exists()==false){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the whole list, one entry per line plus a trailing comma; for example, "bob@h" is
     * written as "bob@h,".
     */
    public void UpdateFriendsList(String[] friends){
        try {
            File file = new File(frinedListPath);
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file,false)));
            for(String friend : friends) {
                pw.println(friend + ",");
            }
            pw.close();
        }catch (IOException e){
            System.out.println(e);
        }
    }

    /**
     * Handles one output line per pass while isLinphonecWorking is true. A restart started from
     * here sets the flag again inside Init, so the loop continues on the new process's reader.
     */
    @Override
    public void run(){

        while(isLinphonecWorking){
            String tmpMessage = "";
            try{
                if(reader.ready() == true){
                    String line = reader.readLine();
                    //デバッグ用にprint
                    System.out.println(line);
                    //linphoneのメッセージをスペースで分割
                    List<String> tmpMessages = new LinkedList<String>(Arrays.asList(line.split(" ")));

                    // ignore "linphonec>"
                    if (tmpMessages.get(0).equals("linphonec>")) {
                        // A line that held only the prompt is skipped; otherwise the rest of the
                        // line is parsed.
                        tmpMessages.remove(0);
                        if (tmpMessages.size() == 0) {
                            continue;
                        }
                    }

                    // 登録完了
                    if (tmpMessages.get(0).equals("Registration")) {
                        System.out.println(tmpMessages);
                        // Needs more than four tokens, with the fourth being "successful."; this
                        // path can clear errorRegister but never sets it.
                        if (tmpMessages.size() > 4 && tmpMessages.get(3).equals("successful.")){
                            errorRegister = false;
                            System.out.println("Registration successful.");
                        }
                    }

                    //Messageで始まるメッセージかTest
                    if(tmpMessages.get(0).equals("Message")            &&
                            tmpMessages.size()      > 3         &&
                            tmpMessages.get(1).equals("received")   &&
                            tmpMessages.get(2).equals("from")
                            ){
                        // Only the last space-separated token is queued, so a line ending in
                        // "hello world" queues "world". "interruptible:a:b" pushes "a", while
                        // "interruptible:" alone throws and is caught by the inner try.
                        synchronized (lock){
                            //try catchは配列外参照
                            try{
                                tmpMessage = tmpMessages.get(tmpMessages.size()-1);

                                if (tmpMessage.startsWith("interruptible:")) {
                                    interruptibleQueue.push(tmpMessage.split(":")[1]);
                                } else {
                                    queue.add(tmpMessage);
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    // 着信
                    if(tmpMessages.get(0).equals("Receiving")){

                        // Unlike the check at the end of Init, this one also counts a failed
                        // registration.
                        if(     errorCameraCapture    == false &&
                                errorRinger           == false &&
                                errorPlayback         == false &&
                                errorAudioCapture     == false &&
                                errorConfig           == false &&
                                errorRegister         == false
                                )
                            sendErrorMessageToCaller = false;
                        else
                            sendErrorMessageToCaller = true;

                        // Skipped when full auto answer is enabled. Token 5 is taken as the
                        // caller, and only its part before "@" is compared with the friend list.
                        if(tmpMessages.size()     > 6    &&
                                isAutoAnswerEnabled       == false
                                ){
                            String[] tmpSipAccount = tmpMessages.get(5).split("@");

                            // Friends are answered at once when friend-only auto answer is on, or
                            // else marked as waiting; all other callers are terminated.
                            if(IsFriend(tmpSipAccount[0])){
                                // 受電（自動受話器のとき）
                                if (isFrinedOnlyAutoAnswerEnabled)
                                    SendCommandToLinphonec("answer");
                                else
                                {
                                    System.out.println(tmpSipAccount[0]+" is friend, this call will not terminate.");
                                    isReceiving=true;
                                    receivingSIPAddress = tmpSipAccount[0];
                                }
                            }
                            else{
                                System.out.println(tmpSipAccount[0] + " is not friend (please check friendlist), this call will terminate soon.");
                                SendCommandToLinphonec("terminate");
                            }
                        }
                    }

                    // コールがアクティブ
                    if(tmpMessages.get(0).equals("Call")){

                        // A two-token "Call failed." line restarts linphonec; End must come first
                        // so the old process and streams are released.
                        if(tmpMessages.size() == 2){
                            if(tmpMessages.get(1).equals("failed.")){
                                //Linphonecの再起動
                                EndLinphonecConnector();
                                InitLinphonecConnector(orgLinphoneCommand);
                            }
                        }else if(
                                tmpMessages.size()      >= 5    &&
                                        IsInteger(tmpMessages.get(1))   &&
                                        tmpMessages.get(2).equals("with")     &&
                                        tmpMessages.get(3).startsWith("sip:")
                                ){

                            // Expects lines such as "Call 3 with sip:bob@h connected." or "...
                            // ended", where token 1 must parse as an integer.
                            synchronized (lock){
                                if(tmpMessages.get(4).equals("connected.")){

                                    connectedSIPAddress = tmpMessages.get(3).split("@",0)[0]+"@sip.voip.example";

                                    isReceiving         =false;
                                    receivingSIPAddress="";

                                    // Set before the error chats, because
                                    // SendChatMessageToLinphonec returns without sending while
                                    // isConnected is false.
                                    isConnected = true;
                                    if(sendErrorMessageToCaller == true){
                                        if(errorCameraCapture   == true)
                                            SendChatMessageToLinphonec("Camera error");
                                        if(errorRinger          == true)
                                            SendChatMessageToLinphonec("Ringer error");
                                        if(errorPlayback        == true)
                                            SendChatMessageToLinphonec("Playback error");
                                        if(errorAudioCapture    == true)
                                            SendChatMessageToLinphonec("Audio error");

                                        sendErrorMessageToCaller = false;
                                    }

                                }else if(tmpMessages.get(4).equals("ended")){
                                    connectedSIPAddress = "";
                                    isConnected         = false;
                                    isReceiving         = false;
                                    receivingSIPAddress = "";
                                }
                            }
                        }
                    }

                    // dynamic address change; just restart linphonec and login with same config
                    if(tmpMessages.get(0).equals("Password")){
                        // Any line that starts with "Password" triggers the same full restart with
                        // the stored command.
                        EndLinphonecConnector();
                        InitLinphonecConnector(orgLinphoneCommand);
                    }

                    // The 33 ms pause runs only after a line has been read.
                    sleep(33);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    public String GetSipAccountFromNickname(String _nickname){
        String[]  friendAccount;

        try{
            BufferedReader in = new BufferedReader(new FileReader(frinedListPath));
            String s;

            while((s= in.readLine())!=null){
                friendAccount = s.split(",");
                if(friendAccount.length > 1){
                    if(friendAccount[1].equals(_nickname)){
                        in.close();
                        String[] tmpSipAccount = friendAccount[0].split("@");
                        return tmpSipAccount[0]+"@sip.voip.example";
                    }
                }
            }
            in.close();
            return null;
        }catch(FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares each line's text before the first "@". "sip:bob@h," matches "sip:bob", but a line
     * without "@", such as "bob,", is compared whole, including its comma, so it does not match
     * "bob".
     */
    public boolean IsFriend(String _sipAccount){
        String[]  friendAccount;

        try{
            BufferedReader in = new BufferedReader(new FileReader(frinedListPath));
            String s;

            while((s=in.readLine())!=null){
                friendAccount = s.split("@");
                if(friendAccount[0].equals(_sipAccount)){
                    in.close();
                    return  true;
                }
            }
            in.close();
            return false;
        }catch(FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only "enabled" and "disabled" do anything; any other value is ignored, and null throws.
     */
    public void SetAutoAnswer(String autoAnswerFlag){

        if(autoAnswerFlag.equals("enabled") == true){
            SendCommandToLinphonec("autoanswer", autoAnswerFlag);
            isAutoAnswerEnabled = true;
        }
        else if(autoAnswerFlag.equals("disabled") == true){
            SendCommandToLinphonec("autoanswer", autoAnswerFlag);
            isAutoAnswerEnabled = false;
        }
    }

    /**
     * Unregisters, loads the first line of the login file and sends a register command.
     * "alice,p,pw," gives "register sip:alice p pw". With fewer than three fields, the fields read
     * before the exception are kept, and register is still sent with the current values.
     */
    public void RegisterUser() {
        // unregist current registration
        SendCommandToLinphonec("unregister", "");

        String[] sipAccount;
        System.out.println("RegisterUser: loginDataPath: "+loginDataPath);
        try{
            BufferedReader in = new BufferedReader(new FileReader(loginDataPath));
            String s;

            s=in.readLine();
            sipAccount = s.split(",");
            currentUser = sipAccount[0];
            currentProxy = sipAccount[1];
            currentPass = sipAccount[2];

            in.close();
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        System.out.println("RegisterUser: currentUser: "+currentUser+", currentPass: ****"+", currentProxy: "+currentProxy);
        SendCommandToLinphonec("register", "sip:" + currentUser + " " + currentProxy + " " + currentPass);
    }

    /**
     * Dropped unless a call is connected; sends "chat <address> <message>" to the connected party.
     */
    public synchronized void SendChatMessageToLinphonec(String message){
        //通話中でなければ終了
        if(isConnected == false){
            return;
        }

        //送信処理
        try{
            String tmpMessage = "chat " + connectedSIPAddress+" "+message;
            writer.write(tmpMessage); writer.newLine(); writer.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * synchronized on the instance, so command lines from different threads do not interleave on
     * the writer.
     */
    public synchronized void SendCommandToLinphonec(String cmd){
        if(isLinphonecWorking == false){
            return;
        }

        //送信処理
        try{
            String tmpMessage = cmd;
            writer.write(tmpMessage); writer.newLine(); writer.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Arguments are joined after one space; an empty args string leaves a trailing space, as in
     * "unregister ".
     */
    public synchronized void SendCommandToLinphonec(String cmd, String args){
        if(isLinphonecWorking == false){
            return;
        }

        //送信処理
        try{
            String tmpMessage = cmd+" "+args;
            writer.write(tmpMessage); writer.newLine(); writer.flush();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns chat texts in arrival order, or null when the queue is empty.
     */
    public String GetMessageFromLinphonec(){
        String tmpMessage = null;
        // 受信したメッセージを返す
        synchronized (lock) {
            tmpMessage =queue.poll();
        }

        return tmpMessage;
    }

    /**
     * Returns only the newest interruptible text and discards the rest; peek on an empty queue
     * gives null.
     */
    public String GetInterruptibleMessageFromLinphonec() {
        String tmpMessage = null;
        // 受信したメッセージを返す
        synchronized (lock) {
            try {
                tmpMessage = interruptibleQueue.peek();
                if (interruptibleQueue.size() > 0) {
                    interruptibleQueue.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return tmpMessage;
    }

    /**
     * For example, "3" gives true, while "3." or "" gives false.
     */
    private boolean IsInteger(String num){
        try{
            Integer.parseInt(num);
        }catch(NumberFormatException e){
            return false;
        }
        return true;
    }

    public boolean IsConnected(){
        return isConnected;
    }

    /**
     * Set by run for a friend's call that is waiting; cleared when a call connects or ends.
     */
    public boolean IsReceiving(){

        return isReceiving;
    }


    public String GetReceivingSIPAddress(){
        return receivingSIPAddress;
    }

    /**
     * Consulted only for friends' incoming calls while full auto answer is disabled.
     */
    public void SetFriendOnlyAutoAnswer(boolean _flag){
        isFrinedOnlyAutoAnswerEnabled =_flag;
    }
}
