/*
 * Keeps a local copy of each known welder's messages and joints from the message handler service.
 * checkForNewMessagesNow starts a background thread that downloads each welder's post box and
 * merges it into a JSON file under the root directory. The file is rewritten only when the merge
 * changed it, and the delegate is called once all welders are done. The getters read that file on
 * every call, and saveMessage writes a changed message back, such as one with its read flag set.
 * Settings must be set before polling or loading, and every write happens under the instance lock.
 */
package com.dalrelor.bdi.managers;

import android.util.Log;
import com.dalrelor.bdi.conf.Config;
import com.dalrelor.bdi.helpers.FileHelper;
import com.dalrelor.bdi.helpers.GsonProvider;
import com.dalrelor.bdi.helpers.HttpHelper;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.joda.time.DateTime;

import uk.co.elririx.cplogin.managers.WelderManager;

/**
 * Post box of each known welder: messages and joints fetched from the message handler and kept
 * under the root file, one postbox.json per welder, so that read flags survive.
 */
public class PostmanPat
{
    /**
     * File name inside each welder's own directory under the root.
     */
    private static final String POST_BOX_FILE = "postbox.json";

    public interface RootFileProvider
    {
        File getPostmanPatMessagesRootFile();
    }

    /**
     * Lets the owner add its own query parameters to every message handler URL.
     */
    public interface UrlDecorator
    {
        HttpUrl.Builder decorate(HttpUrl.Builder url);
    }

    public interface PostmanPatDelegate
    {
        /**
         * Called on the polling thread after every welder has been tried, not on the UI thread.
         */
        void CheckThePostBox();
    }

    public static class PostmanPatSettings
    {
        public String AppName;
        public String LogTag;
        public String Root;
        public String AppVersion;
        public String InstallId;
        public SSLSocketFactory SecureSocketFactory;
        public WelderManager.Welder[] KnownWelders;
    }

    public static class PostmanPatMessage
    {
        public long Id;
        public Date Created;
        public String Title;
        public String Message;
        public boolean Read;
    }

    public static class PostmanPatJoint
    {
        public String Ref;
        public Date Created;
        public int Jnt;
        /**
         * Used by getExternalUrl, and to order joints created at the same time.
         */
        public int UID;
        // -1 pending, 0 cut-out confirmed, 1 acceptable
        public int ConfirmationStatus;
        // -1 n/a, 0 non-conformant, 1 conformant
        public int ConformantStatus;

        public boolean canBeCutOut()
        {
            // Only a joint that is still pending and non-conformant can be cut out.
            return ConfirmationStatus == -1 && ConformantStatus == 0;
        }

        public String getExternalUrl(String portalBase)
        {
            // UID 42 gives portalBase followed by /joints/42.
            return portalBase + "/joints/" + UID;
        }
    }

    /**
     * Inner, not static, so the URLs it builds go through this instance's decorator.
     */
    public class UrlProvider
    {
        public MessageHandler messageHandler()
        {
            return new MessageHandler();
        }
    }

    public class MessageHandler
    {
        HttpUrl getPostBox(String welderRef)
        {
            // HttpUrl encodes the welder reference as a query parameter.
            return url("get_postbox").addQueryParameter("welder", welderRef).build();
        }

        public HttpUrl setCutoutConfirmation()
        {
            return url("set_cutout_confirmation").build();
        }

        private HttpUrl.Builder url(String operation)
        {
            // Own parameters first: the decorator never overwrites a name that is already present.
            return urlDecorator.decorate(HttpUrl.get(Config.MESSAGE_HANDLER_URL).newBuilder().addQueryParameter("operation", operation));
        }
    }

    private static class PostBox
    {
        /**
         * Initialised so a new PostBox, or JSON that omits a list, still gives empty lists to loop
         * over.
         */
        List<PostmanPatMessage> Messages = new ArrayList<>();
        List<PostmanPatJoint> Joints = new ArrayList<>();
    }

    private static class PostBoxReply extends PostBox
    {
        /**
         * Set by the server on failure; collect turns it into an IOException.
         */
        String Error;
    }

    private final RootFileProvider rootFileProvider;
    private final UrlDecorator urlDecorator;
    /**
     * Files and replies are read and written with the same date format.
     */
    private final Gson gson = GsonProvider.DateFormattedGson();
    private PostmanPatSettings settings;
    /**
     * volatile because the polling thread reads delegate and busy while other threads set them.
     */
    private volatile PostmanPatDelegate delegate;
    private volatile boolean busy;

    public PostmanPat(RootFileProvider rootFileProvider, UrlDecorator urlDecorator)
    {
        this.rootFileProvider = rootFileProvider;
        this.urlDecorator = urlDecorator;
    }

    public void setSettings(PostmanPatSettings settings)
    {
        this.settings = settings;
    }

    public PostmanPatSettings getSettings()
    {
        return settings;
    }

    public void setDelegate(PostmanPatDelegate delegate)
    {
        this.delegate = delegate;
    }

    public boolean isBusy()
    {
        return busy;
    }

    public UrlProvider createUrlProvider()
    {
        return new UrlProvider();
    }

    /**
     * Polls the post box of every known welder on a background thread; the delegate is called once
     * the poll ends. Does nothing while a poll runs.
     */
    public synchronized void checkForNewMessagesNow()
    {
        // Copied to a local so the thread keeps the settings it started with if setSettings is
        // called meanwhile.
        final PostmanPatSettings settings = this.settings;
        // The method is synchronized, so two calls cannot both pass this check; busy stays true
        // until the thread finishes.
        if (busy || settings.KnownWelders == null)
        {
            return;
        }
        busy = true;
        new Thread()
        {
            @Override
            public void run()
            {
                for (WelderManager.Welder welder : settings.KnownWelders)
                {
                    // A failure for one welder is logged, and the remaining welders are still
                    // polled.
                    try
                    {
                        collect(welder.Reference);
                    }
                    catch (Exception ex)
                    {
                        Log.e(settings.LogTag, "Unable to check the post box of welder " + welder.Reference, ex);
                    }
                }
                // Cleared before the delegate runs, so the delegate can start another poll.
                busy = false;
                PostmanPatDelegate postmanPatDelegate = delegate;
                if (postmanPatDelegate != null)
                {
                    postmanPatDelegate.CheckThePostBox();
                }
            }
        }.start();
    }

    public PostmanPatMessage[] getMessages(String welderRef, boolean unreadOnly)
    {
        List<PostmanPatMessage> messages = new ArrayList<>();
        for (PostmanPatMessage message : load(welderRef).Messages)
        {
            // With unreadOnly false every message is kept; with true, read ones are dropped. The
            // stored order, newest first after a poll, is kept.
            if (!unreadOnly || !message.Read)
            {
                messages.add(message);
            }
        }
        return messages.toArray(new PostmanPatMessage[0]);
    }

    public synchronized void saveMessage(String welderRef, PostmanPatMessage message) throws IOException
    {
        PostBox postBox = load(welderRef);
        // Loading and rewriting under the lock keeps a concurrent merge in collect from being lost
        // between them. A message whose Id is not stored is not added, but the file is still
        // rewritten.
        for (int i = 0; i < postBox.Messages.size(); i++)
        {
            if (postBox.Messages.get(i).Id == message.Id)
            {
                postBox.Messages.set(i, message);
            }
        }
        write(welderRef, gson.toJson(postBox));
    }

    public PostmanPatJoint getJoint(String welderRef, String jointRef)
    {
        for (PostmanPatJoint joint : load(welderRef).Joints)
        {
            // The first match wins, and null comes back when the welder has no joint with that
            // Ref.
            if (joint.Ref.equals(jointRef))
            {
                return joint;
            }
        }
        return null;
    }

    public PostmanPatJoint[] getJointHistory(String welderRef, DateTime cutoff)
    {
        List<PostmanPatJoint> joints = new ArrayList<>();
        for (PostmanPatJoint joint : load(welderRef).Joints)
        {
            // Keeps joints created at or after the cutoff, so one created exactly at the cutoff is
            // kept.
            if (!new DateTime(joint.Created).isBefore(cutoff))
            {
                joints.add(joint);
            }
        }
        return joints.toArray(new PostmanPatJoint[0]);
    }

    public String getLastNonConformantJoint(String welderRef)
    {
        // Joints are kept newest first.
        for (PostmanPatJoint joint : load(welderRef).Joints)
        {
            if (joint.ConformantStatus == 0)
            {
                return joint.Ref;
            }
        }
        // "" when no stored joint is non-conformant.
        return "";
    }

    /**
     * Fetches one welder's post box and merges it into the stored one: messages by Id, keeping
     * the stored read flag; joints by Ref, taking the server's state. Returns whether anything
     * changed.
     */
    private boolean collect(String welderRef) throws IOException
    {
        Request request = new Request.Builder()
                .url(createUrlProvider().messageHandler().getPostBox(welderRef))
                .build();
        // The download runs outside the lock, so readers and saveMessage are not blocked by it.
        PostBoxReply reply = gson.fromJson(HttpHelper.get().newCall(request).execute().body().string(), PostBoxReply.class);
        if (reply.Error != null)
        {
            throw new IOException(reply.Error);
        }

        synchronized (this)
        {
            PostBox postBox = load(welderRef);
            // The stored box as JSON before merging, compared with the result afterwards to skip
            // needless writes.
            String before = gson.toJson(postBox);
            for (PostmanPatMessage message : reply.Messages)
            {
                // Removes every stored copy with the same Id and carries over its read flag, so a
                // message the server sends again stays read. The server's copy is then added.
                for (int i = postBox.Messages.size() - 1; i >= 0; i--)
                {
                    if (postBox.Messages.get(i).Id == message.Id)
                    {
                        message.Read = postBox.Messages.remove(i).Read;
                    }
                }
                postBox.Messages.add(message);
            }
            for (PostmanPatJoint joint : reply.Joints)
            {
                for (int i = postBox.Joints.size() - 1; i >= 0; i--)
                {
                    if (postBox.Joints.get(i).Ref.equals(joint.Ref))
                    {
                        // The server's joint replaces the stored one whole; nothing stored is
                        // kept.
                        postBox.Joints.remove(i);
                    }
                }
                postBox.Joints.add(joint);
            }
            // Newest first, with the higher Id first on equal times. A fixed order keeps the
            // before and after JSON equal when only the order would differ.
            Collections.sort(postBox.Messages, new Comparator<PostmanPatMessage>()
            {
                @Override
                public int compare(PostmanPatMessage a, PostmanPatMessage b)
                {
                    int created = b.Created.compareTo(a.Created);
                    return created != 0 ? created : Long.compare(b.Id, a.Id);
                }
            });
            Collections.sort(postBox.Joints, new Comparator<PostmanPatJoint>()
            {
                @Override
                public int compare(PostmanPatJoint a, PostmanPatJoint b)
                {
                    int created = b.Created.compareTo(a.Created);
                    return created != 0 ? created : Integer.compare(b.UID, a.UID);
                }
            });
            String after = gson.toJson(postBox);
            // Nothing new or changed, so there is no write and the result is false.
            if (after.equals(before))
            {
                return false;
            }
            write(welderRef, after);
            return true;
        }
    }

    private File postBoxFile(String welderRef)
    {
        // Welder W1 maps to root/W1/postbox.json.
        return new File(new File(rootFileProvider.getPostmanPatMessagesRootFile(), welderRef), POST_BOX_FILE);
    }

    /**
     * The stored post box, or an empty one when there is none or it cannot be read.
     */
    private synchronized PostBox load(String welderRef)
    {
        File file = postBoxFile(welderRef);
        // A missing file or a read error gives an empty box.
        if (file.exists())
        {
            try
            {
                return gson.fromJson(FileHelper.getStringFromFile(file.getAbsolutePath()), PostBox.class);
            }
            catch (Exception ex)
            {
                // Uses settings.LogTag, so settings must be set before any load.
                Log.e(settings.LogTag, "Unable to read " + file, ex);
            }
        }
        return new PostBox();
    }

    private void write(String welderRef, String json) throws IOException
    {
        File file = postBoxFile(welderRef);
        // Creates the welder's directory on the first write.
        file.getParentFile().mkdirs();
        // Written as UTF-8, replacing the whole file, and closed in finally even when writing
        // fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try
        {
            writer.write(json);
        }
        finally
        {
            writer.close();
        }
    }
}
