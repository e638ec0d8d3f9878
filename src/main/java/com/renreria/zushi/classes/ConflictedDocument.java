package com.renreria.zushi.classes;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.Utilities;

/**
 *
 * The {@code ConflictedDocument} class holds the local and the server versions of a
 * document in conflict.
 *
 */
public class ConflictedDocument {

    private InkSpaceDocument localDocument;
    private ServerDocument serverDocument;

    public ConflictedDocument(DocumentEntity localEntity,DocumentEntity serverEntity){

        // Type code 0 builds a PageDocument, 1 a CanvasDocument and 2 a GenericDocument. Any other
        // code leaves localDocument null, while the server document is always built.
        switch (localEntity.getDocumentType()){
            case 0:
                localDocument = new PageDocument(localEntity);
                break;
            case 1:
                localDocument = new CanvasDocument(localEntity);
                break;
            case 2:
                localDocument = new GenericDocument(localEntity);
                break;
            default:
                break;
        }
        serverDocument = new ServerDocument(serverEntity);
    }

    /**
     *
     * @return A {@link InkSpaceDocument} instance corresponding to the local state of the document.
     * @throws CloudError
     */
    public InkSpaceDocument getLocalDocument() throws CloudError{
        // Both getters throw when the service is disabled, even though the documents were already
        // built in the constructor.
        Utilities.throwErrorOnServiceDisabled(true);
        return localDocument;
    }

    /**
     *
     * @return A {@link ServerDocument} instance corresponding to the server state of the document.
     * @throws CloudError
     */
    public ServerDocument getServerDocument() throws CloudError{
        Utilities.throwErrorOnServiceDisabled(true);
        return serverDocument;
    }
}
