/*
 * Adapts a vector of chat messages to list rows, showing them in the reverse of the vector's
 * order. Each row inflates an outgoing or incoming layout and sets the sender icon from
 * InteractionActivity's static icon indices. It then shows one content kind: text first, else a
 * voice clip, else an image thumbnail. A voice row starts playback through the hosting
 * InteractionActivity and fills a progress bar one step per second. An image row opens
 * ImageActivity with the message id.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

import net.zenvevan.ifamily.data.Message;
import net.zenvevan.ifamily.util.MyUtil;

public class MessageArrayAdaptor extends ArrayAdapter<Message> {
    public MessageArrayAdaptor( Context context , Vector<Message> contents ) {
        // getView inflates its own layouts, so the layout given here is not what rows actually
        // use.
        super( context , R.layout.message_list_item_other , contents );
    }

    @Override
    public Message getItem( int position ) {
        // This reverses the index. With 5 items, position 0 reads element 4 and position 4 reads
        // element 0. Every caller of getItem sees the reversed order, not just getView.
        return super.getItem( getCount() - position - 1 );
    }

    @Override
    public View getView( int position , View convertView , ViewGroup parent ) {
        LayoutInflater inflater = LayoutInflater.from( getContext() );
        final View messageView;

        final Message item = getItem(position);

        // A fresh view is inflated on every call. convertView is never reused.
        if ( item.isOut() ) {
            messageView = inflater.inflate(R.layout.message_list_item_me, parent, false);
        }
        else {
            messageView = inflater.inflate( R.layout.message_list_item_other , parent , false );
        }

        if ( item.isOut() ) {
            // The static index is read when the row is bound, so a later change only affects rows
            // bound after it.
            int memberIcon = InteractionActivity.sMemberIconIdx;
            ( (ImageView) messageView.findViewById( R.id.me_icon ) ).setImageResource( MyUtil.getUserIconId( memberIcon ) );
        }
        else {
            int doctorIcon = InteractionActivity.sDoctorIconIdx;
            ( (ImageView) messageView.findViewById( R.id.type_icon ) ).setImageResource( MyUtil.getDoctorIconId( doctorIcon ) );
        }

        // Any exception while filling content is logged, and the row is returned partly filled.
        try {
            String soundFile = item.getAudioFileName();

            // Text takes priority. A message with text shows only the text panel, even if it also
            // has an audio file or a thumbnail.
            if ( !item.getText().isEmpty() ) {
                messageView.findViewById( R.id.voicePanel ).setVisibility( View.GONE );
                ( (TextView) messageView.findViewById( R.id.textContent ) ).setText( item.getText() );
            }
            else if ( !soundFile.isEmpty() ) {
                messageView.findViewById( R.id.textPanel ).setVisibility( View.GONE );
                final ProgressBar bar = ( (ProgressBar) messageView.findViewById( R.id.voiceBar ) );
                // The clip length in seconds is also the bar's maximum, so each progress step is
                // one second.
                final int secs = item.getAudioFileLength();
                bar.setMax( secs );
                bar.setProgress( 0 );

                final ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
                // getVoiceWidth makes longer clips wider. For example, a 10-second clip gets 10 *
                // 4 + 100 = 140.
                layoutParams.width = getVoiceWidth( secs );
                bar.setLayoutParams( layoutParams );

                ( (TextView) messageView.findViewById( R.id.seconds ) ).setText( String.valueOf( secs ) + "\"" );

                final String fileName = item.getAudioFileName();
                bar.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // The bar is reset first so that a replay starts from empty.
                        bar.setProgress( 0 );
                        ( (InteractionActivity) getContext() ).startPlaying(fileName );
                        // The Handler is created inside the click callback, which runs on the UI
                        // thread, so the ticks run there and may touch the bar.
                        final Handler h = new Handler();
                        Runnable run = new Runnable() {
                            int ct = 0;

                            @Override
                            public void run() {
                                bar.setProgress( ++ct );
                                // Rescheduling stops once ct reaches secs. A 3-second clip shows
                                // progress 1, 2 and 3 at one, two and three seconds, then stops.
                                if ( ct < secs ) {
                                    h.postDelayed( this , 1000 );
                                }
                            }
                        };
                        h.postDelayed( run , 1000 );
                    }
                } );
            }
            else if ( !item.getThumbNail().isEmpty() ){
                messageView.findViewById( R.id.textPanel ).setVisibility( View.GONE );
                messageView.findViewById( R.id.voicePanel ).setVisibility( View.GONE );
                // The image panel is made visible explicitly, while the text and voice panels are
                // only hidden.
                messageView.findViewById( R.id.imagePanel ).setVisibility( View.VISIBLE );

                Bitmap bitmap = BitmapFactory.decodeFile( item.getThumbNail() );
                // decodeFile returns null for a missing or undecodable file. The row then shows an
                // empty image panel with no click handler.
                if ( bitmap != null ) {
                    ImageView msgImage = (ImageView)messageView.findViewById(R.id.msgIcon);
                    msgImage .setImageBitmap( bitmap );

                    // Only the message id is passed on. ImageActivity reads it under "id".
                    final int id = item.getId();
                    msgImage.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            final Intent intent = new Intent( getContext() , ImageActivity.class);
                            intent.putExtra( "id", id );
                            getContext().startActivity( intent );
                        }

                    } );
                }
            }

            ( (TextView) messageView.findViewById( R.id.create_time ) ).setText( item.getTime() );
        }
        catch ( Exception e ) {
            Log.d( "" , "Error: Message Creation" );
        }

        return messageView;
    }

    private int getVoiceWidth( int seconds ) {
        // The width is in pixels. It grows 4 per second from a base of 100, so a 30-second clip
        // gets 220.
        return seconds * 4 + 100;
    }
}
