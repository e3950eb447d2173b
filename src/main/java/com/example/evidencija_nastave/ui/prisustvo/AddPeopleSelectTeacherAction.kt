/*
 * Adapts selectTeacher into an Int callback, passing the received teacher id unchanged to the view
 * model.
 */
package com.example.evidencija_nastave.ui.prisustvo

private class AddPeopleSelectTeacherAction(
    private val viewModel: SessionDetailViewModel,
) : (Int) -> Unit {
    override fun invoke(teacherId: Int) {
        viewModel.selectTeacher(teacherId)
    }
}
