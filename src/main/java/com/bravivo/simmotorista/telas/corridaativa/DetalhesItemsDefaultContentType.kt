package com.bravivo.simmotorista.telas.corridaativa

// Tipo de conteúdo padrão dos itens: sempre nulo
object DetalhesItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Gives every item a null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
