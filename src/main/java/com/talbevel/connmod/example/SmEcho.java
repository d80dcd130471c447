/*
 * Runs either a server that echoes transactions or a client that sends each argument twice, once
 * as a plain message and once as a transaction. In server mode main only registers a listener, and
 * each channel that a client opens gets its own EchoReceiver, which prints what arrives and sends
 * each transaction's bytes back under the transaction's id. In client mode the sends run in order
 * on one channel, each transaction blocking until its response arrives, and the channel is closed
 * at the end.
 */
package com.talbevel.connmod.example;

import com.talbevel.connmod.conapi.SmChannel;
import com.talbevel.connmod.conapi.SmChannelException;
import com.talbevel.connmod.conapi.SmChannelListener;
import com.talbevel.connmod.conapi.SmMessage;
import com.talbevel.connmod.conapi.SmMessageReceiver;
import com.talbevel.connmod.conapi.SmServerChannel;
import com.talbevel.connmod.conapi.SmTransaction;
import com.talbevel.connmod.conapi.SmTransactionResponse;

import java.nio.charset.StandardCharsets;

/**
 * Example of the channel API. "SmEcho server <service>" serves the service, printing what arrives
 * and answering each transaction with its own bytes; "SmEcho client <service> <text>..." sends
 * each text as a message, then as a transaction, and prints the response.
 */
public class SmEcho
{
    public static void main(String[] args)
    {
        // A mode and a service are the minimum; a client with no texts still connects and then
        // closes. Exit code 2 marks bad usage and 1 a channel error.
        if (args.length < 2 || !(args[0].equals("server") || args[0].equals("client")))
        {
            System.out.println("usage: SmEcho server <service> | SmEcho client <service> <text>...");
            System.exit(2);
        }
        try
        {
            if (args[0].equals("server"))
            {
                // The server's listener thread keeps the process running until it is stopped.
                new SmServerChannel(args[1], new SmChannelListener()
                {
                    public void channelCreated(SmServerChannel server, SmChannel channel)
                    {
                        try
                        {
                            channel.registerMessageReceiver(new EchoReceiver());
                        }
                        catch (SmChannelException ex)
                        {
                            // A failed registration is only printed, so the server goes on
                            // accepting other channels.
                            printError(ex);
                        }
                    }
                });
            }
            else
            {
                SmChannel channel = new SmChannel(args[1]);
                for (int i = 2; i < args.length; i++)
                {
                    byte[] data = args[i].getBytes(StandardCharsets.UTF_8);
                    channel.sendMessage(new SmMessage(data));
                    // Blocks until the response carrying this transaction's id arrives or 5000 ms
                    // pass; a timeout lands in the catch below and ends the client with code 1.
                    SmTransactionResponse response = channel.executeTransaction(new SmTransaction(data, 5000));
                    System.out.println("response: " + new String(response.getData(), StandardCharsets.UTF_8));
                }
                channel.close();
            }
        }
        catch (SmChannelException ex)
        {
            printError(ex);
            System.exit(1);
        }
    }

    private static void printError(SmChannelException ex)
    {
        // The numeric error code comes first, then the exception's trimmed text.
        System.out.println("error " + ex.getErrorCode() + ": " + ex.getMessage().trim());
    }

    /** Prints what arrives on a server's channel, and answers each transaction with its bytes */
    private static class EchoReceiver implements SmMessageReceiver
    {
        public void messageReceived(SmMessage message, SmChannel channel)
        {
            System.out.println("message on channel " + channel.getId() + ": " + new String(message.getData(), StandardCharsets.UTF_8));
        }

        public void transactionReceived(SmTransaction transaction, SmChannel channel)
        {
            System.out.println("transaction on channel " + channel.getId() + ": " + new String(transaction.getData(), StandardCharsets.UTF_8));
            SmTransactionResponse response = new SmTransactionResponse(false, transaction.getData());
            // Without the transaction's id, the waiting client could not match this response to
            // its call.
            response.setId(transaction.getId());
            try
            {
                channel.sendMessage(response);
            }
            catch (SmChannelException ex)
            {
                printError(ex);
            }
        }

        public void channelClosed(SmChannel channel, SmChannelException reason)
        {
            System.out.println("channel " + channel.getId() + " closed: " + reason.getMessage().trim());
        }
    }
}
