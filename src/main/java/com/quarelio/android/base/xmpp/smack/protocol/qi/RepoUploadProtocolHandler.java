/*
 * Runs the client side of the RPUL repository upload for one file, split into Base64 chunks sent
 * over a WebSocket connection. preHandle must run first: it reads the transaction, upload UUID,
 * server URL, repo address, file id and encrypted file from the input map into fields, opens the
 * WebSocket client and returns a step 0 start message. handle then routes each step. Every
 * request's reply is fed back into handle through thenCompose, so the whole exchange forms one
 * chained future. That chain runs from step 5 through repeated step 9 chunk sends to the step 12
 * result. The chunk counter, chunk total and cancel flag are shared fields that persist across
 * these calls.
 */
package com.quarelio.android.base.xmpp.smack.protocol.qi;

import android.content.Context;
import android.util.Base64;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.clients.WebSocketClient;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.protocolmessages.sync.upload.RepoUploadMessage;
import com.quarelio.android.base.xmpp.smack.models.QuareLioFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.concurrent.CompletableFuture;

/**
 * Holds per-upload state in fields, so one instance drives one upload at a time.
 */
public class RepoUploadProtocolHandler extends BaseAsyncProtocolHandler
{

    /**
     * Bytes per chunk. The Base64 text that is sent is about a third larger than this.
     */
    private static final int bufferSize = 45000;
    protected Integer transaction;
    /**
     * Number of chunks, computed from the file length when step 8 or step 9 is handled.
     */
    protected long totalChunks;
    /**
     * Index of the next chunk to send. It starts at zero on a new instance and grows by one per
     * chunk sent.
     */
    protected long counter;
    protected String uploadUUID;
    protected String qiServerURL;
    protected String fileId;
    protected File file;
    protected WebSocketClient webSocketClient;
    /**
     * Set by cancelTask from any thread and read before each send, so an upload in progress stops
     * at its next chunk.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private Context mContext;


    public RepoUploadProtocolHandler(String action, Context context)
    {
        super(action);
        mContext = context;
        cancelled = new AtomicBoolean(false);
    }

    /**
     * Each required entry is checked in turn, and the first one missing throws, before any
     * connection is opened.
     */
    @Override
    public IProtocolMessage preHandle(NewMessage message, Map<String, Object> Map) throws ProtocolHandlerException
    {

        String qiid = (String) Map.get("qiid");

        String transactionStr = (String) Map.get("transaction");

        if (transactionStr == null)
        {
            throw new ProtocolHandlerException("FileUploadTransaction must be present at the start of the RPUL protocol");
        }
        // A non-numeric value throws NumberFormatException here, not ProtocolHandlerException.
        transaction = Integer.valueOf(transactionStr);
        logger.info(String.format("%s - RepoUpload :: Transaction: %d", qiid, transaction));

        uploadUUID = (String) Map.get("uploaduuid");

        if (uploadUUID == null)
        {
            throw new ProtocolHandlerException("UploadUUID must be present at the start of the RPUL protocol");
        }
        logger.info(String.format("%s - RepoUpload :: UUID: %s", qiid, uploadUUID));

        qiServerURL = (String) Map.get("qirul");

        if (qiServerURL == null)
        {
            throw new ProtocolHandlerException("QiURL must be present at the start of the RPUL protocol");
        }

        logger.info(String.format("%s - RepoUpload :: Qi Server URL: %s", qiid, qiServerURL));

        String repoHost = (String) Map.get("repohost");
        if (repoHost == null)
        {
            throw new ProtocolHandlerException("RepoHost must be present at the start of the RPUL protocol");
        }

        // A port of zero is rejected the same way as a missing port.
        Integer repoPort = (Integer) Map.get("repoport");
        if (repoPort == null || repoPort == 0)
        {
            throw new ProtocolHandlerException("RepoPort must be present at the start of the RPUL protocol");
        }

        // The address is built only for logging; for example, host "repo" and port 443 give
        // "repo:443".
        String repoURL = String.format("%s:%d", repoHost, repoPort);
        logger.info(String.format("%s - RepoUpload :: Repo URL: %s", qiid, repoURL));


        fileId = (String) Map.get("uploadfileid");
        if (fileId == null)
        {
            throw new ProtocolHandlerException("UploadFileId must be present at the start of the RPUL protocol");
        }
        logger.info(String.format("%s - RepoUpload :: FileId: %s", qiid, fileId));

        QuareLioFile quareLioFile = (QuareLioFile) Map.get("aprivacyfile");
        if (quareLioFile == null)
        {
            throw new ProtocolHandlerException("QuareLioFile must be present at the start of the RPUL protocol");
        }

        // The upload reads the encrypted copy of the file, not the plain file.
        file = quareLioFile.getEncryptedFile();
        if (file == null)
        {
            throw new ProtocolHandlerException("Encrypted file must be present at the start of the RPUL protocol");
        }
        logger.info(String.format("%s - RepoUpload :: FileName: %s", qiid, quareLioFile.getEncryptedFileName()));


        try
        {
            // The connection is opened before any step runs, and all later requests in this upload
            // reuse it.
            webSocketClient = new WebSocketClient(repoHost, repoPort, action, mContext);
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new ProtocolHandlerException("Unable to connect to the repo at the start of the RPUL protocol: " + e.getMessage());
        }

        // Step 0 with START_STEP makes the flow call handle, which sends M5.
        IProtocolMessage protocolMessage = new ProtocolMessage(
                "RPUL",
                new NewMessage(
                        qiid,
                        "RPUL",
                        0,
                        createTimestamp()
                ),
                State.START_STEP
        );
        return protocolMessage;
    }

    @Override
    public IProtocolMessage postHandle(NewMessage message)
    {
        return new ProtocolMessage("RPUL", message, State.END_FLOW);
    }


    /**
     * Dispatches on the step number. Step 0 sends M5, steps 8 and 9 send the next chunk, and step
     * 12 ends the upload. Any other step completes with ERRU4001.
     */
    @Override
    public CompletableFuture<IProtocolMessage> handle(NewMessage message)
    {
        // A reply carrying a non-empty error string stops the chain before the step is read.
        if (message.getError() != null && !message.getError().isEmpty())
        {
            logger.info(String.format("RepoUpload completed with server error: %s", message.getError()));
            return CompletableFuture.completedFuture(new ProtocolMessage(message.getError(), message.getStackTrace()));
        }


        String qiid = message.getQiid();

        CompletableFuture<IProtocolMessage> result;
        try
        {
            int step = message.getStep();

            switch (step)
            {
                case 0:
                    result = generateM5(message);
                    break;
                case 8:
                    result = processM8M9(message, false);
                    break;
                case 9:
                    result = processM8M9(message, true);
                    break;
                case 12:
                    result = processM12(message);
                    break;
                default:
                    return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(qiid, ErrorCode.ERRU4001, "ERRU4001- Invalid Step - Action: " + action + " Step: " + step));
            }
        } catch (Exception e)
        {
            return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(message.getQiid(), ErrorCode.ERRU4002, e));
        }
        return result;
    }

    /**
     * Sends step 5 carrying the upload UUID, transaction and server URL. Its reply is routed back
     * into handle.
     */
    private CompletableFuture<IProtocolMessage> generateM5(NewMessage message)
    {

        try
        {
            logger.info(String.format("%s - Generating M5", message.getQiid()));
            NewMessage newMessage = new NewMessage(message.getQiid(), "RPUL", 5, createTimestamp(), uploadUUID);
            RepoUploadMessage RepoUploadMessage = new RepoUploadMessage();
            RepoUploadMessage.setTransaction(transaction);
            RepoUploadMessage.setServerUrl(qiServerURL);

            newMessage.setData(RepoUploadMessage);

            newMessage.setData(RepoUploadMessage);

            logger.info(String.format("%s - RepoUpload sending M5...", message.getQiid()));

            return webSocketClient.request(newMessage).thenCompose(this::handle);


        } catch (Exception e)
        {
            logger.info(String.format("%s - RepoUpload completed with error", message.getQiid()));

            return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERRU4003, e));
        }

    }


    /**
     * Handles a reply that asks for the next chunk. Step 9 is the reply to a chunk, and step 8 is
     * either the reply to M5 with a result or a request that carries no result.
     */
    private CompletableFuture<IProtocolMessage> processM8M9(NewMessage message, boolean isM9)
    {
        try
        {

            RepoUploadMessage uploadMessage = RepoUploadMessage.decodeData(message);

            String result = uploadMessage.getResult();
            // Step 9, or step 8 with a result, recomputes the chunk total and sends the chunk at
            // the current counter.
            if (isM9 || result != null)
            {
                // At step 8 a present result must be exactly "success", compared case-sensitively.
                if (!isM9 && !result.equals("success"))
                {
                    return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERRU4004, "Incorrect state"));
                }

                long fileLength = file.length();
                if (fileLength == 0)
                {
                    return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4010));
                }

                // The total rounds up. For example, 100000 bytes gives 100000 / 45000 = 2 with
                // 10000 left over, so there are 3 chunks.
                totalChunks = fileLength / bufferSize;
                if (file.length() % bufferSize > 0)
                {
                    totalChunks++;
                }

                if (!cancelled.get())
                {
                    return sendChunk(message.getQiid(), counter);
                }
                return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4012, String.format("Upload cancelled", file.getAbsolutePath())));
            } else
            {
                // Step 8 without a result reports progress first, then sends the chunk at the
                // current counter.
                if (!cancelled.get())
                {
                    updateProgress();
                    return sendChunk(message.getQiid(), counter);
                }
                return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4012, String.format("Upload cancelled", file.getAbsolutePath())));
            }
        } catch (Exception ex)
        {
            logger.info(String.format("%s - RepoUpload completed with error ", message.getQiid()));

            return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERRU4004, ex));
        }

    }

    /**
     * Finishes the upload. A result of "success", in any case, ends the flow with the lowercased
     * result in the output map. A null result throws inside the try and is reported as ERRU4005.
     */
    private CompletableFuture<IProtocolMessage> processM12(NewMessage message)
    {

        // Cancellation is checked here as well, so a cancel that arrives after the last chunk
        // still reports ERUP4012.
        if (cancelled.get())
        {
            return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4012, String.format("Upload cancelled", file.getAbsolutePath())));
        }
        try
        {

            RepoUploadMessage uploadMessage = RepoUploadMessage.decodeData(message);
            String result = uploadMessage.getResult();

            if (result.equalsIgnoreCase("success"))
            {
                updateProgress();
                IProtocolMessage responseMessage = new ProtocolMessage("RPUL", State.END_FLOW);
                Map<String, Object> outputMap = new HashMap<>();
                outputMap.put("result", result.toLowerCase());
                responseMessage.setOutputMap(outputMap);
                return CompletableFuture.completedFuture(responseMessage);
            } else
            {
                // A non-success result is reported as an error.
                return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERRU4005, String.format("RepoUpload failed with result: %s", result)));
            }
        } catch (Exception e)
        {
            logger.info(String.format("%s - RepoUpload completed with error", message.getQiid()));

            return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERRU4005, e));
        }
    }

    /**
     * Reads and sends one chunk. The file is opened again on each call and positioned by skipping
     * chunkIndex times the chunk size, so no stream is held between replies.
     */
    private CompletableFuture<IProtocolMessage> sendChunk(String qiid, long chunkIndex)
    {
        if (cancelled.get())
        {
            return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4012, String.format("Upload cancelled", file.getAbsolutePath())));
        }
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e)
        {
            logger.info(String.format("%s - RepoUpload completed with error", qiid));
            return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4011, String.format("Cannot find the file to upload: %s", file.getAbsolutePath()), e));
        }
        try
        {

            byte[] buffer = new byte[bufferSize];
            // For example, chunk index 2 skips 90000 bytes. In the 100000-byte case the read then
            // returns the last 10000 bytes.
            is.skip(chunkIndex * bufferSize);
            // Reads at most one buffer, so the last chunk can be shorter. A read past the end
            // returns -1 and goes to the error branch.
            int length = is.read(buffer, 0, buffer.length);
            if (length >= 0)
            {
                // Checked again because reading the file can take time after the first check.
                if (cancelled.get())
                {
                    return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4012, String.format("Upload cancelled", file.getAbsolutePath())));
                }
                // Trims the buffer so that only the bytes actually read are encoded.
                buffer = Arrays.copyOf(buffer, length);
                NewMessage newMessage = new NewMessage(qiid, "RPUL", 9, createTimestamp(), uploadUUID);
                RepoUploadMessage puploadMessage = new RepoUploadMessage();
                puploadMessage.setTransaction(transaction);
                // Base64.DEFAULT wraps the encoded output in lines.
                puploadMessage.setFilePart(Base64.encodeToString(buffer, Base64.DEFAULT));
                newMessage.setData(puploadMessage);
                // Incremented before the request, so the reply to this chunk sends the following
                // index.
                counter++;

                // Each chunk reply comes back through handle as step 9 and sends the next chunk,
                // until the server answers with step 12.
                return webSocketClient.request(newMessage).thenCompose(this::handle);
            } else
            {
                return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4012, String.format("Unable to read data from the file to upload: %s", file.getAbsolutePath())));
            }

        } catch (IOException ex)
        {
            logger.info(String.format("%s - RepoUpload completed with error", qiid));
            return CompletableFuture.completedFuture(ProtocolError.getErrorMessage(ErrorCode.ERUP4013, String.format("Unable to read data from the file to upload: %s", file.getAbsolutePath()), ex));
        } finally
        {
            // Runs on every return path after the stream has been opened, including the success
            // and cancel branches.
            try
            {
                is.close();
            } catch (IOException ex)
            {
                logger.info(String.format("Resource leak could not close the file: %s", file.getAbsolutePath()) + ex);
            }
        }
    }



    /**
     * Updates the progress listener
     */
    private void updateProgress()
    {
        // The listener receives a fraction, not a percentage; for example, 2 chunks of 3 gives
        // about 0.667.
        double progress = ((double) counter / (double) totalChunks) * 100;
        if (progressListener != null)
        {
            progressListener.progressed((double) counter / (double) totalChunks);
        }
    }

    /**
     * Only sets the flag. A chunk request already in flight still completes, and the stop takes
     * effect when its reply is handled.
     */
    @Override
    public void cancelTask()
    {
        cancelled.set(true);
    }
}
