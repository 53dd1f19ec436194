/*
 * Holds two fixed Portuguese legal texts, a partnership contract and a city manager manual, as
 * string constants. Each is a raw string literal passed through trimIndent once, when the object
 * is first accessed. No code here parses or applies the rules the texts describe.
 */
package com.bravivo.simmotorista.telas.afiliados

/**
 * As an object, a single shared instance holds both strings for every caller.
 */
object LegalContent {
    /**
     * This is the partnership contract text. Its lines start at column zero, so the common indent
     * is zero. As a result, trimIndent only drops the empty line after the opening quotes and the
     * whitespace-only line before the closing quotes.
     */
    val TERMS_OF_PARTNERSHIP = """
CONTRATO DE PARCERIA E PRESTAÇÃO DE SERVIÇOS DE TECNOLOGIA

1. OBJETO
A ROTA disponibiliza uma infraestrutura de tecnologia (aplicativo e plataforma) para intermediação de transporte. O PARCEIRO (Motorista/Gerente) utiliza esta tecnologia para gerir sua própria activity econômica.

2. INEXISTÊNCIA DE VÍNCULO EMPREGATÍCIO
As partes declaram expressamente que:
a) NÃO HÁ SUBORDINAÇÃO: O PARCEIRO tem total autonomia para decidir quando, onde e se deseja utilizar a plataforma.
b) NÃO HÁ HABITUALIDADE OBRIGATÓRIA: Não existe carga horária mínima ou dias fixos de trabalho.
c) NÃO HÁ EXCLUSIVIDADE: O PARCEIRO pode prestar serviços para quaisquer outras plataformas ou clientes particulares.
d) NÃO HÁ ONEROSIDADE DIRETA: A RotaNova não paga salários, mas sim repassa valores intermediados de terceiros (passageiros) descontada a taxa de licenciamento tecnológico.

3. AUTONOMIA TÉCNICA E EQUIPAMENTOS
O PARCEIRO é o único responsável pela manutenção do seu veículo, combustível, seguros, tributos e equipamentos de proteção, assumindo integralmente o risco de sua atividade econômica.

4. NATUREZA DA RELAÇÃO
A relação entre RotaNova e o PARCEIRO é de natureza estritamente comercial e civil, regida pelos artigos 421 e seguintes do Código Civil Brasileiro.

5. PROGRAMA DE ELITE E PRODUTIVIDADE SEMANAL
Para garantir a sustentabilidade do ecossistema e premiar os parceiros ativos, o repasse de bônus de rede segue critérios de produtividade calculados semanalmente (Segunda a Domingo):

- Nível BRONZE (0 a 5 corridas/semana): Recebe 20% do bônus de rede.
- Nível PRATA (6 a 15 corridas/semana): Recebe 50% do bônus de rede.
- Nível OURO (16 a 30 corridas/semana): Recebe 80% do bônus de rede.
- Nível DIAMANTE (31+ corridas/semana): Recebe 100% do bônus de rede.

O valor remanescente (resíduo) é retido pela plataforma para custeio operacional e fundo de reserva regional. O contador de produtividade reseta integralmente toda segunda-feira às 00:00.
    """.trimIndent()

    /**
     * This is the manager manual text, trimmed the same way. Its rates (5%, 15%, and 7.5/4.5/3.0
     * across three levels) are display text only. Editing them here changes nothing computed by
     * this object.
     */
    val MANAGER_MANUAL = """
MANUAL ESTRATÉGICO DO GERENTE DE CIDADE (PADRINHO)

1. SEU PAPEL NA FRANQUIA
Você é o gestor regional da marca. Sua missão é garantir a qualidade dos motoristas e a satisfação dos passageiros em sua jurisdição.

2. REGRA DE MERITOCRACIA (5% vs 15%)
Para proteger o investimento inicial da plataforma e incentivar seu crescimento real:
- BASE LEGADA (5%): Motoristas cadastrados antes da sua nomeação geram uma taxa de manutenção de 5%.
- BASE NOVA (15%): Motoristas recrutados por você ou que entraram após sua nomeação geram a comissão cheia de 15%.

3. GESTÃO DE REDE
Além dos ganhos territoriais, você acumula os bônus de indicação em 3 níveis (7.5%, 4.5%, 3.0%) sobre todos os motoristas que trouxer pessoalmente através da rede ROTA.

4. SUPORTE LOCAL
Você é o primeiro ponto de contato para resolução de conflitos simples na sua cidade, humanizando o atendimento do ROTA.
    """.trimIndent()
}
