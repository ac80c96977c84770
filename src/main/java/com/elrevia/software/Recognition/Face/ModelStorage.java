package com.elrevia.software.Recognition.Face;

import android.graphics.Bitmap;
import android.util.Log;

import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_ClientModel;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceDetectResult;
import ch.velmebex.klfsdk.VelmeBexFaceSDK.PtrInt;

import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Activate;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceClientModelLoad;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceClientModelSave;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceClientModelSize;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationDBAdd;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationDBClean;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceIdentificationDBRemove;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceVerificationAdapt;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_FaceVerificationTrain;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Init;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Release;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_Error.KLFSDK_NO_ERROR;
import static ch.velmebex.klfsdk.VelmeBexFaceSDK.KLFSDK_RecognitionAlgorithm.KLFSDK_ALGO1;

import com.elrevia.software.algorithm.Cipher.RSACipher;
import com.elrevia.software.utils.Converter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import junit.framework.Assert;

/**
 * a static class for storing all the models using in the VelmeBex SDK
 * 
 * 
 */
class ModelStorage {

    //======================================================//
    //                  STATIC STORAGE                      //
    //======================================================//
    static String mModelPath = "/sdcard/model-file/";
    static boolean mModelSet = false;

    //======================================================//
    //                    MEMBER VARIABLES                  //
    //======================================================//

    /**
     * a generic four-element tuple
     * 
     */
    private static class Quad<T1, T2, T3, T4> {
        // ============ MEMBER VARIABLES ============ //
        public T1 first;
        public T2 second;
        public T3 third;
        public T4 forth;

        // ============ MEMBER METHODS ============ //

        // default constructor
        public Quad(T1 t1, T2 t2, T3 t3, T4 t4) {
            first = t1;
            second = t2;
            third = t3;
            forth = t4;
        }
    }

    private static HashMap<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>> _all_models = new HashMap<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>>();
    static boolean _isVelmeBexSDKInitated = false;

    static {
        System.loadLibrary( "klfsdk" );
        System.loadLibrary( "klfsdkjni" );
        initVelmeBex();
    }

    //======================================================//
    //                     MEMBER METHODS                   //
    //======================================================//
    /**
     * initialize the VelmeBex SDK and load all the models
     * return true if no error occurs, else return false
     * 
     */
    static boolean initVelmeBex() {
        // ============ LOCAL VARIABLES ============ //
        boolean result = true;

        // ============ ACTION BODY ============ //
        do {
            if ( true == _isVelmeBexSDKInitated ) {
                break;
            }

            // activate the VelmeBex SDK
            if ( KLFSDK_NO_ERROR != KLFSDK_Activate( Config.KEY ) ) {

                junit.framework.Assert.fail( "KLFSDK_Activate should not return false" );
                result = false;
                break;
            }

            // initialize the VelmeBex SDK
            if ( KLFSDK_NO_ERROR != KLFSDK_Init( KLFSDK_ALGO1 ) ) {
                result = false;
                break;
            }
            _isVelmeBexSDKInitated = true;

            // load models from the file storage
            load();
        } while ( false );
        return result;
    }

    /**
     * release the VelmeBex SDK
     */
    static void releaseVelmeBex() {
        if ( true == _isVelmeBexSDKInitated ) {
            // remove all models in the storage
            clearAllModels();

            if ( KLFSDK_NO_ERROR != KLFSDK_Release( true ) ) {
                Assert.fail( "KLFSDK_Release should not return false" );
            }
            _isVelmeBexSDKInitated = false;
        }
    }

    /**
     * add documents to the current identifier
     * 
     * PRECONDITION: -bitmaps != null POSTCONDITION: -previous model associated
     * with identifier should be replaced with newModel being produced in method
     * 
     * 
     * @param serialNumber
     *        the serial number being added
     * @param newKeyPair
     *        serialNumber's respective key pair, used when no previous model exists
     * @param bitmaps
     *        the documents being added, should not be null
     * @param facialDetectResults
     *        the face detection results of inputed documents
     * @return false if adding fails, else return true
     */
    static boolean add( final String serialNumber, final KeyPair newKeyPair, final Bitmap[] bitmaps,
        KLFSDK_FaceDetectResult[] facialDetectResults ) {
        // ============ ACTION BODY ============ //
        // PRECONDITION
        Assert.assertNotNull( "bitmaps should not be null", bitmaps );

        final Quad<Integer, KeyPair, Float, KLFSDK_ClientModel> previousModel = _all_models
            .get( serialNumber );
        KLFSDK_ClientModel newModel = new KLFSDK_ClientModel();
        KeyPair keyPair = newKeyPair;
        int id = _all_models.size();

        // KEY-VALUE PAIR NOT FOUND, CREATE ONE
        if ( previousModel == null ) {
            if ( KLFSDK_NO_ERROR != KLFSDK_FaceVerificationTrain( bitmaps, newModel,
                facialDetectResults ) ) {
                // actually there is no model generated at this point
                return false;
            }
        } else { // KEY-VALUE PAIR EXIST, MODIFY IT
            // VelmeBex SDK adaptation step
            if ( KLFSDK_NO_ERROR != KLFSDK_FaceVerificationAdapt( bitmaps, previousModel.forth,
                newModel, facialDetectResults ) ) {
                // actually there is no model generated at this point
                return false;
            }
            // INVARIANT(newModel: initialized)

            // remove the old model if the new one is generated

            int faceIdInDb = previousModel.first;
            boolean removeAll = true;
            KLFSDK_Error error = KLFSDK_FaceIdentificationDBRemove( faceIdInDb, removeAll );
            if ( error != KLFSDK_NO_ERROR ) {
                Assert.fail( "FaceIdentificationDBRemove should not return " + error );
                return false;
            }

            // keep the previous key pair and id
            keyPair = previousModel.second;
            id = previousModel.first;
        }
        // INVARIANT(newModel: initialized)

        // POSTCONDITION
        Assert.assertNotNull( "newModel should not be null", newModel );
        float mean = 0.0f;
        for ( int i = 0; i < facialDetectResults.length; i++ ) {
            mean += facialDetectResults[i].score;
        }
        mean /= (float) bitmaps.length;
        final Quad<Integer, KeyPair, Float, KLFSDK_ClientModel> newModelForTheIdentifier = new Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>(
            id, keyPair, mean, newModel );
        _all_models.put( serialNumber, newModelForTheIdentifier );
        return true;
    }

    /**
     * remove current identifier's template file
     * 
     * PRECONDITION: -serialNumber != null POSTCONDITION: -the template file
     * respective to this identifier should be deleted
     * 
     * @param serialNumber
     */
    public static void remove( String serialNumber ) {
        // PRECONDITION
        Assert.assertNotNull( "serialNumber should not be null", serialNumber );

        final File command = new File( mModelPath + serialNumber + ".model" );
        if ( true == command.exists() ) {
            command.delete();
        }
    }

    static String getTemplateFilePath( String serialNumber ) {
        return mModelPath + serialNumber + ".model";
    }

    /**
     * save a model into a file which is named by serialNumber
     * 
     * @return true if the operation didn't have any errors, else return false
     * 
     */
    private static boolean saveModelsToFile( String serialNumber, KeyPair keyPair,
        final float mean, KLFSDK_ClientModel model ) {
        // PRECONDITION
        Assert.assertNotNull( "serialNumber should not be null", serialNumber );
        Assert.assertNotNull( "model should not be null", model );

        // ============ LOCAL VARIABLES ============ //
        boolean isSuccess = true;
        File model_path_executor = new File( ModelStorage.mModelPath );
        if ( false == model_path_executor.exists() ) {
            if ( false == model_path_executor.mkdir() ) {
                junit.framework.Assert.fail( "cannot mkdir" );
                return false;
            }
        }
        final String model_file_full_path = ModelStorage.mModelPath + serialNumber + ".model";
        OutputStream out = null;
        // ============ ACTION BODY ============ //
        do {
            // open the file

            try {
                out = new BufferedOutputStream( new FileOutputStream( model_file_full_path ) );
                PtrInt requireSize = new PtrInt();
                // get the current model's size
                if ( KLFSDK_NO_ERROR != KLFSDK_FaceClientModelSize( model, requireSize ) ) {
                    junit.framework.Assert.fail( "KLFSDK_FaceClientModelSize should not return false" );
                    isSuccess = false;
                    break;
                }
                Assert.assertTrue( "requireSize.value should be above 0", requireSize.value > 0 );

                byte[] model_data = new byte[ requireSize.value ];
                Assert.assertNotNull( "model_data should not be null", model_data );

                // get the model's binary data
                if ( KLFSDK_NO_ERROR != KLFSDK_FaceClientModelSave( model, model_data ) ) {
                    junit.framework.Assert.fail( "KLFSDK_FaceClientModelSave should not return false" );
                    isSuccess = false;
                    break;
                }

                out.write( Converter.intToByteArray( serialNumber.length() ) );
                out.write( serialNumber.getBytes() );
                byte[] keyPair_byte_array = RSACipher.toByteArray( keyPair );
                out.write( Converter.intToByteArray( keyPair_byte_array.length ) );
                out.write( keyPair_byte_array );
                out.write( Converter.floatToByteArray( mean ) );
                out.write( Converter.intToByteArray( model_data.length ) );
                out.write( model_data );
                out.close();

            } catch ( Exception ex ) {
                Log.i( "jdoe", ex.getMessage(), ex );
                Assert.fail( ex.getMessage() );
                isSuccess = false;
                break;
            } finally {
                // close the file
                if ( out != null ) {
                    try {
                        out.close();
                    } catch ( Exception ex ) {
                        Assert.fail( ex.getMessage() );
                        Log.i( "jdoe", ex.getMessage(), ex );
                    }
                }
            }
        } while ( false );

        return isSuccess;
    }

    /**
     * check whether there is no model file in the file storage
     * 
     * @return true if no model file exists, else return false
     */
    public static boolean isEmpty() {
        final File model_file_path = new File( ModelStorage.mModelPath );
        final String[] models = model_file_path.list( new FilenameFilter() {
            // ============ MEMBER METHODS ============ //
            @Override
            public boolean accept( File dir, String filename ) {
                return filename.matches( "[a-zA-Z0-9]+\\.model" );
            }
        } );
        return models == null || models.length == 0;
    }

    /**
     * Save All Models
     */
    static boolean save() {
        // ========== LOCAL VARIABLES ========== //
        boolean result = true;
        // ========== ACTION BODY ========== //
        for ( Iterator<HashMap.Entry<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>>> iter = _all_models
            .entrySet().iterator(); true == iter.hasNext(); ) {

            HashMap.Entry<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>> current_model = iter.next();

            String serialNumber = current_model.getKey();
            Assert.assertNotNull( "serialNumber should not be null", serialNumber );

            KeyPair keyPair = current_model.getValue().second;

            float mean = current_model.getValue().third;
            Assert.assertTrue( "mean should not be above 0.0f", mean > 0 );

            KLFSDK_ClientModel model = current_model.getValue().forth;
            Assert.assertNotNull( "model should not be null", model );

            if ( false == saveModelsToFile( serialNumber, keyPair, mean, model ) ) {
                result = false;
                Assert.fail( "saveModelsToFile should not return false" );
                break;
            }
        }
        return result;
    }

    /**
     * ============ MEMBER CLASS ============ //
     * 
     * mapping a serial number to its key pair
     */
    static class Certificate implements Serializable {
        // ============ MEMBER VARIABLES ============ //
        public String _serialNumber;
        public KeyPair _keyPair;

        // ============ MEMBER METHODS ============ //

        // default constructor
        public Certificate( String serialNumber, KeyPair keyPair ) {
            _serialNumber = serialNumber;
            _keyPair = keyPair;
        }
    }

    /**
     * load a model file and create a model from it
     * 
     * @param index
     *        the index which is assigned to that model
     * @param filename
     *        the full path of the model file, should not be null
     * @return null if error happens, else return the new Quad<Integer,
     *         KeyPair, Float, KLFSDK_ClientModel>
     */
    private static Quad<Integer, KeyPair, Float, KLFSDK_ClientModel> loadModelsFromFile(
        final int index, final String filename ) {
        // ============ ACTION BODY ============ //
        // ## PRECONDITION
        Assert.assertNotNull( "filename should not be null", filename );
        do {
            try {
                File model_file = new File( filename );
                final int filesize = (int) model_file.length();
                final int int_byte_size = 4;
                byte[] int_byte_array = new byte[ int_byte_size ];

                // open the file
                InputStream in = new BufferedInputStream( new FileInputStream( model_file ) );
                Assert.assertNotNull( "fileReader should not be null", in );

                if ( in.read( int_byte_array, 0, int_byte_size ) < 0 ) {
                    junit.framework.Assert.fail( "file format is invalid" );
                    break;
                }

                byte[] serial_number_byte_array = new byte[ Converter
                    .byteArrayToInt( int_byte_array ) ];
                if ( in.read( serial_number_byte_array, 0, serial_number_byte_array.length ) < 0 ) {
                    junit.framework.Assert.fail( "file format is invalid" );
                    break;
                }
                String serialNumber = new String( serial_number_byte_array );

                if ( in.read( int_byte_array, 0, int_byte_size ) < 0 ) {
                    junit.framework.Assert.fail( "file format is invalid" );
                    break;
                }

                byte[] keyPair_byte_array = new byte[ Converter.byteArrayToInt( int_byte_array ) ];
                if ( in.read( keyPair_byte_array, 0, keyPair_byte_array.length ) < 0 ) {
                    junit.framework.Assert.fail( "file format is invalid" );
                    break;
                }
                KeyPair keyPair = RSACipher.toKeyPair( keyPair_byte_array );

                if ( in.read( int_byte_array, 0, int_byte_size ) < 0 ) {
                    junit.framework.Assert.fail( "file format is invalid" );
                    break;
                }
                float mean = Converter.byteArrayToFloat( int_byte_array );

                if ( in.read( int_byte_array, 0, int_byte_size ) < 0 ) {
                    junit.framework.Assert.fail( "file format is invalid" );
                    break;
                }

                // the true template data
                byte[] model_byte_array = new byte[ Converter.byteArrayToInt( int_byte_array ) ];
                if ( in.read( model_byte_array, 0, model_byte_array.length ) < 0 ) {
                    junit.framework.Assert.fail( "file format is invalid" );
                    break;
                }

                in.close();

                // create the model, load it from the file storage
                KLFSDK_ClientModel model = new KLFSDK_ClientModel();
                Assert.assertNotNull( "model should not be null", model );
                // load the model
                KLFSDK_Error error = KLFSDK_FaceClientModelLoad( model, model_byte_array );
                if ( KLFSDK_NO_ERROR != error ) {
                    junit.framework.Assert.fail( "KLFSDK_FaceClientModelLoad return "
                        + error.toString() );
                    return null;
                }
                return new Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>( index,
                    keyPair, mean, model );
            } catch ( Exception ex ) {
                junit.framework.Assert.fail( ex.getMessage() );
                Log.i( "jdoe", ex.getMessage(), ex );
            }

        } while ( false );
        return null;
    }

    /**
     * clear the data within the _all_models and the VelmeBex SDK
     */
    private static void clearAllModels() {
        // clear the data within the models storage and the VelmeBex
        // identification database
        _all_models.clear();
        if ( KLFSDK_NO_ERROR != KLFSDK_FaceIdentificationDBClean( true ) ) {
            Assert.fail( "KLFSDK_FaceIdentificationDBClean should not return false" );
        }
    }

    /**
     * load all the models in the file storage
     * 
     * @return true if at least one model was loaded without errors, else
     *         return false
     */
    static boolean load() {
        // ============ LOCAL VARIABLES ============ //
        boolean result = false;
        // ============ ACTION BODY ============ //
        do {
            final File model_file_path = new File( ModelStorage.mModelPath );

            final String[] models = model_file_path.list( new FilenameFilter() {
                // ============ MEMBER METHODS ============ //
                @Override
                public boolean accept( File dir, String filename ) {
                    return filename.matches( "[a-zA-Z0-9]+\\.model" );
                }
            } );

            // there are no models to be loaded
            if ( models == null || models.length == 0 ) {
                return result;
            }

            // clear the data within the _all_models and the VelmeBex SDK
            clearAllModels();

            // sort the model names
            Arrays.sort( models );

            // INVARIANT(models: not empty)
            // load all the models in the file storage
            for ( int i = 0; i < models.length; i++ ) {
                final String full_path_model_name = ModelStorage.mModelPath + models[i];
                // load a model from the file storage
                Quad<Integer, KeyPair, Float, KLFSDK_ClientModel> current_model = loadModelsFromFile(
                    i, full_path_model_name );
                Assert.assertNotNull( "quad should not be null", current_model );
                // add the model to the VelmeBex SDK

                KLFSDK_Error error = KLFSDK_FaceIdentificationDBAdd( current_model.forth, i );
                if ( KLFSDK_NO_ERROR != error ) {
                    junit.framework.Assert.fail( "KLFSDK_FaceIdentificationDBAdd return "
                        + error.toString() );
                    return result;
                }

                // parse the filename into an identifier
                String[] identifier = models[i].split( "\\." );
                Assert.assertTrue( "names should be 2 arrays", identifier.length == 2 );

                // save the models in the memory
                _all_models.put( identifier[0], current_model );
            }
        } while ( false );
        return true;
    }

    /**
     * return the serial number related to id
     * 
     * @param id
     *        the expected querry
     * @return null if cannot find the correspond serial number, else return the
     *         serial number whose model id is id
     */
    static String findSerialNumberById( int id ) {
        for ( Iterator<HashMap.Entry<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>>> iter = _all_models
            .entrySet().iterator(); true == iter.hasNext(); ) {
            HashMap.Entry<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>> current_model = iter.next();
            if ( current_model.getValue().first == id ) {
                return current_model.getKey();
            }
        }
        return null;
    }

    /**
     * get a identifier's documents' mean score by it's id
     * 
     * @param id
     *        the model id
     * @return the mean score if there is a correspond id, else return 0
     */
    static float getMeanById( int id ) {
        for ( Iterator<HashMap.Entry<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>>> iter = _all_models
            .entrySet().iterator(); true == iter.hasNext(); ) {
            HashMap.Entry<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>> current_model = iter.next();
            if ( current_model.getValue().first == id ) {
                return current_model.getValue().third;
            }
        }
        return 0.0f;
    }

    /**
     * ============ STATIC METHOD ============ POST CONDITION: -return null if
     * cannot find one, else return valid value
     * 
     * @param identifier
     *        the expected query
     * @return the certification's serial number and key pair
     * @see Certificate
     */
    static Certificate getCertificate( int identifier ) {
        for ( Iterator<HashMap.Entry<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>>> iter = _all_models
            .entrySet().iterator(); true == iter.hasNext(); ) {
            HashMap.Entry<String, Quad<Integer, KeyPair, Float, KLFSDK_ClientModel>> current_model = iter.next();
            if ( current_model.getValue().first == identifier ) {
                return new Certificate( current_model.getKey(), current_model.getValue().second );
            }
        }
        return null;
    }

    /**
     * save tmp template to a file
     * 
     * @param srcTemplateFile
     *        the source file
     * @param serialNumber
     *        the serial number to be saved in
     * @return true if succeeding, else return false
     */
    static boolean save( final File srcTemplateFile, String serialNumber ) {
        return srcTemplateFile.renameTo( new File( ModelStorage.mModelPath + serialNumber
            + ".model" ) );
    }

    /**
     * determine whether an identifier already has a valid model file
     * 
     * @param serialNumber
     * @return true if there is one, else return false
     */
    static boolean hasEnrolled( String serialNumber ) {
        final File model_file = new File( ModelStorage.mModelPath + serialNumber + ".model" );
        return model_file.exists();
    }

    /**
     * get whether model has been set or not
     * 
     * @return TRUE if model set
     * @return FALSE if model not set
     */
    static boolean isModelSet() {
        return mModelSet;
    }

    /**
     * set model location
     * 
     * @param path
     *        the model's path location
     * @return true if successful, else return false
     */
    static boolean setModelLocation( String path ) {
        boolean result = true;
        File f = new File( path );

        if ( f.isDirectory() == true ) {
            mModelPath = path + "/models/";
            mModelSet = true;
        } else {
            result = false;
        }

        return result;
    }

}
