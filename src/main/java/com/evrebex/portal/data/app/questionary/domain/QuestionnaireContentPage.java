/*
 * Paging result that pairs the inherited counters with a list of Questionnaire items.
 */
package com.evrebex.portal.data.app.questionary.domain;

import com.evrebex.portal.data.app.service.domain.BaseDataPage;

import java.util.List;

public class QuestionnaireContentPage extends BaseDataPage {
    public List<Questionnaire> list;
}
